/*
 * Imports users from an uploaded tab-separated text file through FontSEI. doPost parses a
 * multipart request of at most 2 MB, takes the admin's userName, password and loginID form fields
 * plus the file, builds credentials from them, and loads the existing user, role and group names.
 * Each file line then goes to addUser, which creates the user, attaches default user details built
 * once per request, and adds the user to each listed workgroup with a named or default role. The
 * response body is the count of users added, and all per-request state is held in instance fields.
 */
package dalveza.font.servlet;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.PasswordUtils;
import dalveza.font.service.FontSEI;
import dalveza.font.user.Group;
import dalveza.font.user.Permission;
import dalveza.font.user.Preference;
import dalveza.font.user.Role;
import dalveza.font.user.User;
import dalveza.font.user.UserDetails;
import dalveza.font.user.UserInGroupInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ImportUsersServlet extends HttpServlet
{

    private static final long serialVersionUID = 1L;
    /**
     * Upper bound for the whole multipart request: 2*1024*1024 = 2097152 bytes.
     */
    private static final long maxRequestSize = 2*1024*1024; // 2 MB
    /**
     * Counts users created during the current POST; it is written to the response and then reset.
     */
    private int numUsersAdded = 0;

    private String userName;
    private String password;
    private String loginID;
    private String groupName;
    private String roleName;

    private Credentials creds;

    private FontSEI fontsei = new FontSEI();
    private FileItem uploadedFile;

    /**
     * Names that already exist on the server, used to skip duplicates; addUser also adds each name
     * it creates, so a name repeated later in the same file is skipped.
     */
    private Set<String> userNames;
    private Set<String> roleNames;
    private Set<String> groupNames;

    /**
     * Columns of the line addUser is currently processing; getRole reads it too.
     */
    private List<String> userArray;

    private Collection<Group> groupList;
    private Collection<Role> roleList;

    /**
     * True when the line's role column does not name an existing role, so each group's default
     * role is used instead.
     */
    private Boolean useDefaultRole;

    private User currentUser;
    private Group currentGroup;

    private String currentRoleUUID;

    /**
     * Set by adjustForBOM when the file starts with a UTF-16LE byte order mark; selects the reader
     * charset.
     */
    private Boolean isUTF16LE;

    /**
     * Written alone as the response body when the request exceeds maxRequestSize.
     */
    private static final String SIZE_LIMIT_EXCEEDED_EXCEPTION =
        "SizeLimitExceededException";

    /**
     * Answers GET with a fixed text line, so the servlet can be checked as reachable without
     * posting a file.
     */
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
        throws IOException, ServletException
    {

        response.getOutputStream().println(
            "The import users servlet is loaded and responds to GET requests!");

    }

    /**
     * This method receives the multipart request created by the user
     * and fills the instance variables with the appropriate values.
     */
    @SuppressWarnings("deprecation")
    public synchronized void doPost(HttpServletRequest request,
                       HttpServletResponse response)
        throws IOException, ServletException
    {
        long start = System.currentTimeMillis();
        CoreServiceLog.debug("ImportUsers: POST request");
        // A non-multipart request gets an error text and nothing is imported.
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if ( !isMultipart )
        {
            response.getWriter().write(
                    "Error: Upload failed because request did not contain a file");
            return;
        }

        // Request state lives in instance fields and doPost is synchronized, so one import runs at
        // a time on this instance; these resets clear values left by the previous request.
        userName = null;
        password = null;
        loginID = null;
        uploadedFile = null;
        creds = null;
        defaultDetails = null;
        numUsersAdded = 0;

        // Create a factory for disk-based file items
        FileItemFactory factory = new DiskFileItemFactory();

        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);

        // Restrict request size
        upload.setSizeMax(maxRequestSize);

        // Form fields userName, password and loginID fill the admin credentials, and any other
        // form field is ignored. Each non-form part replaces uploadedFile, so with several files
        // only the last one is imported.
        try
        {
            // Parse the request
            List items = upload.parseRequest(request);
            // Process the uploaded items
            Iterator iter = items.iterator();

            while ( iter.hasNext() )
            {
                FileItem item = (FileItem) iter.next();
                if ( item.isFormField() )
                {
                    if ( item.getFieldName().equals("userName") )
                    {
                        userName = item.getString();
                    }
                    if ( item.getFieldName().equals("password") )
                    {
                        password = item.getString();
                    }
                    if ( item.getFieldName().equals("loginID") )
                    {
                        loginID = item.getString();
                    }
                }
                else
                {
                    uploadedFile = item;
                }
            }
        }
        catch ( FileUploadBase.SizeLimitExceededException e )
        {
            // An oversized request returns early with the marker text instead of a count.
            response.getWriter().write(SIZE_LIMIT_EXCEEDED_EXCEPTION);
            return;
        }
        catch ( FileUploadException e )
        {
            // Other upload errors write a message but do not return, so the steps below still run.
            response.getWriter().write("Import failed: " + e.getMessage());
            e.printStackTrace();
        }

        // Order matters: the credentials must exist before the three lookups, which pass them to
        // the service, and the name sets must be filled before processUploadedFile, since addUser
        // checks against them.
        buildCredentials();
        getUserNames();
        getRoleNames();
        getGroupNames();

        processUploadedFile(uploadedFile);

        // The body is just the decimal count, for example "3" after three new users.
        response.getWriter().write(Integer.toString(numUsersAdded));
        numUsersAdded = 0;
        // Clearing the cached details makes the next request rebuild them from the server.
        defaultDetails = null;
        long end = System.currentTimeMillis();
        CoreServiceLog.debug("Import Users time: " +
                (end-start)/1000.0 + " seconds");
    }

    /**
     * This method gets the groups and creates a set of their names.
     */
    private void getGroupNames()
    {
        // The list starts empty, so if the service call fails the name set is empty and every
        // group in the file is reported as not found. groupList is kept for getGroupForName.
        groupList = new ArrayList<Group>();
        try
        {
            groupList = Arrays.asList(fontsei.getGroups(creds));
        }
        catch (EspException e)
        {
            e.printStackTrace();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        groupNames = new HashSet<String>();
        for(Group group : groupList) {
            groupNames.add(group.getName());
        }
    }

    /**
     * This method gets the roles and creates a set of their names.
     */
    private void getRoleNames()
    {
        // Same pattern as for groups; roleList is kept for getRoleUUIDForName, and a failed call
        // leaves no known roles, so every line falls back to group default roles.
        roleList = new ArrayList<Role>();
        try
        {
            roleList = Arrays.asList(fontsei.getRoles(creds));
        }
        catch (EspException e)
        {
            e.printStackTrace();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        roleNames = new HashSet<String>();
        for(Role role : roleList) {
            roleNames.add(role.getName());
        }
    }

    /**
     * This method gets the users and creates a set of their names.
     */
    private void getUserNames()
    {
        // On a failed call the set is empty and no line is skipped as an existing server user.
        Collection<User> userList = new ArrayList<User>();
        try
        {
            userList = Arrays.asList(fontsei.getUsers(creds));
        }
        catch (EspException e)
        {
            e.printStackTrace();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        userNames = new HashSet<String>();
        for(User user : userList) {
            userNames.add(user.getName());
        }
    }

    /**
     * This method builds a Credentials object so that the admin can import users.
     * The credentials contain four attributes. User name, password, group name
     * and LoginID.
     */
    private void buildCredentials()
    {
        // Each attribute value comes from the form fields and is null when that field was not
        // sent; the group attribute is fixed rather than taken from the request.
        creds = new Credentials();
        Attribute name = new Attribute(
                "credentials.esp.user.name",userName);
        Attribute passwd = new Attribute(
                "credentials.esp.password",password);
        Attribute group = new Attribute(
                "credentials.esp.group.name","esp.default.all-users");
        Attribute login_ID = new Attribute(
                "credentials.esp.loginID",loginID);

        Attribute[] attrs = {name, passwd, group, login_ID};
        creds.setAttributes(attrs);

    }
    
    // reads the uploaded file line by line and imports one user per line
    private void processUploadedFile(FileItem item) throws IOException
    {
        // The buffered wrapper gives mark/reset support, which adjustForBOM needs to push back
        // bytes that are not a byte order mark.
        InputStream is = new BufferedInputStream(item.getInputStream());
        // Reset for each file so a previous UTF-16LE upload does not change how this one is read.
        isUTF16LE = false;
        adjustForBOM(is);
        DataInputStream in = new DataInputStream(is);
        BufferedReader br;
        // UTF-8 is used both for files with a UTF-8 BOM and for files with no BOM at all.
        if ( isUTF16LE )
        {
            br = new BufferedReader(new InputStreamReader(in, "UTF-16LE"));
        }
        else
        {
            br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

        }
        String userLine;
        // Each line, including blank ones, goes to addUser, which ignores lines whose first column
        // is empty.
        while ( (userLine = br.readLine()) != null )
        {
            // log only the user name, the line also holds the password
            CoreServiceLog.debug("User line to be imported: " + userLine.split("\\t")[0]);
            addUser(userLine);
        }
        is.close();
    }

    /**
     * Recognizes two byte order marks: EF BB BF (UTF-8), which is consumed, and FF FE (UTF-16LE),
     * which is consumed and flags UTF-16LE. Any other first byte resets the stream to the mark, so
     * a file starting with "a" (0x61) is read from its first byte. When the first byte matches but
     * the rest does not, the bytes already read stay consumed and only a debug line is logged.
     */
    private void adjustForBOM(InputStream stream) throws IOException
    {
        // The read limit of 3 covers the longest mark checked.
        stream.mark(3);
        int ch = stream.read();
        if (ch == 0xEF) // 239
        {
            if(stream.read() != 0xBB) // 187
                CoreServiceLog.debug("Incomplete BOM at beginning of file");
            if(stream.read() != 0xBF) // 191
                CoreServiceLog.debug("Incomplete BOM at beginning of file");
            return;
        }
        else if (ch == 0xFF) // 255
        {
            if(stream.read() != 0xFE) // 254
                CoreServiceLog.debug("Incomplete BOM at beginning of file");
            isUTF16LE = true;
            return;
        }
        stream.reset();
    }

    /**
     * Adds the user described by one tab-separated line of the import file.
     */
    private void addUser(String userString)
    {
        // Columns are: 0 name, 1 long name, 2 email, 3 notes, 4 password, 5 role name, 6 onward
        // workgroup names. String.split drops trailing empty strings, so "bob\tBob\t\t" yields two
        // columns and the missing ones default to empty.
        String[] result = userString.split("\\t");
        userArray = Arrays.asList(result);

        // An empty line splits to one empty column and is skipped here.
        if (userArray.size() < 1 || userArray.get(0).equals(""))
        {
            return;
        }
        String currentUserName = userArray.get(0);

        if ( userNames.contains(currentUserName) )
        {
            CoreServiceLog.warn("User name already exists, not adding user: " +
                    "\"" + currentUserName + "\"");
            return;
        }

        currentUser = new User();
        currentUser.setName(currentUserName);
        // Absent columns become empty strings rather than null.
        if ( userArray.size() > 1 )
        {
            currentUser.setLongName(userArray.get(1));
        }
        else
        {
            currentUser.setLongName("");
        }
        if ( userArray.size() > 2 )
        {
            currentUser.setEmail(userArray.get(2));
        }
        else
        {
            currentUser.setEmail("");
        }
        if ( userArray.size() > 3 )
        {
            currentUser.setNotes(userArray.get(3));
        }
        else
        {
            currentUser.setNotes("");
        }
        if ( userArray.size() > 4 )
        {
            // stored as a salted hash:
            currentUser.setPassword(PasswordUtils.hash(userArray.get(4)));

        }
        else
        {
            // stored as a salted hash:
            currentUser.setPassword(PasswordUtils.hash(""));
        }

        try
        {
            // The service returns the stored user, whose UUID the details update and group
            // assignment then use.
            currentUser = fontsei.addUser(creds, currentUser);
            // The default details are built at most once per request and reused for every user
            // added in it.
            if(null == defaultDetails)
                defaultDetails = makeDefaultDetails();
            // A separate User carries only the details and the new UUID for the details update.
            User detailsUser = new User();
            detailsUser.setUserDetails(defaultDetails);
            detailsUser.setUuid(currentUser.getUuid());
            detailsUser.setVersion(-1);
            fontsei.updateUserDetails(creds, detailsUser);
            currentUser.setVersion(-1);
            // Recording the name stops a repeated line later in the file from adding the same user
            // again.
            userNames.add(currentUserName);
            numUsersAdded++;
        }
        catch (SOAPFaultException e)
        {
            e.printStackTrace();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        // Role and groups are only handled when at least one group column exists, so a line with
        // six columns has its role column ignored. Example:
        // "bob\tBob\tb@x\t\tpw\teditor\tDesign\tSales" has eight columns, role "editor", and
        // groups Design and Sales.
        if(userArray.size() < 7) return;
        // The role is resolved once per line, before the group loop.
        getRole();
        for (int i = 6; i < userArray.size(); i++)
        {
            groupName = userArray.get(i);
            if ( groupNames.contains(groupName) )
            {
                getGroupForName();
                // With no valid role, currentRoleUUID is overwritten for each group, so each group
                // gets its own default role; with a valid role the same UUID is used for all
                // groups.
                if (useDefaultRole)
                {
                    currentRoleUUID = currentGroup.getDefaultRoleGuid();
                }
                updateGroup();
            }
            else
            {
                CoreServiceLog.warn("Workgroup not found: \"" + groupName + "\", user \"" +
                        currentUserName + "\" will not be added to this workgroup");
            }
        }

    }

    // this will query for the fields that make up the embedded UserDetails structure
    // and assemble a UserDetails object to send to the server
    // NB: if there are any integrity issues with the database then this will return a UserDetails
    // instance that includes some of the hard-coded preferences / permissions defined in code
    private static String GLOBAL_USER_DEFAULT_PERMS_GUID = null;
    /**
     * Static, so GUIDs found once are shared by all requests and servlet instances; while either
     * is null the server-defaults query is repeated on each call.
     */
    private static String GLOBAL_USER_DEFAULT_SETTINGS_GUID = null;
    /**
     * Per-request cache filled by addUser and cleared in doPost; makeDefaultDetails builds a local
     * object of the same name.
     */
    private UserDetails defaultDetails;
    /**
     * Throws RemoteException from the queries, which addUser catches. A lookup that finds nothing
     * leaves that part to the hard-coded fallback below.
     */
    private UserDetails makeDefaultDetails() throws RemoteException
    {
        UserDetails defaultDetails = new UserDetails();
        // query by example the "font.serverDefaults" entity class to read the ent's relations
        // to the "font.permissions" and "font.clientSettings" ents
        if(null == GLOBAL_USER_DEFAULT_SETTINGS_GUID ||
           null == GLOBAL_USER_DEFAULT_PERMS_GUID)
        {
            // query by example the server default record to get the GUIDs of
            // the permissions / client settings entities that this user will get
            Entity matchTmpl = new Entity();
            matchTmpl.setEntityDef("font.serverDefaults");
            Entity returnTmpl = new Entity();
            returnTmpl.addRelation(new Relation("font.serverDefaults.clientSettings", "*"));
            returnTmpl.addRelation(new Relation("font.serverDefaults.permissions", "*"));
            Entity[] serverDefaults = fontsei.queryByExample(creds, matchTmpl, returnTmpl, null);
            // Only the first server-defaults entity is used.
            if(null != serverDefaults && serverDefaults.length > 0)
            {
                Entity serverDefaultEnt = serverDefaults[0];
                GLOBAL_USER_DEFAULT_SETTINGS_GUID = serverDefaultEnt.
                        getSoleRelationTargetGUID("font.serverDefaults.clientSettings");
                GLOBAL_USER_DEFAULT_PERMS_GUID = serverDefaultEnt.
                        getSoleRelationTargetGUID("font.serverDefaults.permissions");
            }
        }

        Entity allAttrReturnTemplate = new Entity();
        // The wildcard attribute asks the queries below to return every attribute of the matched
        // entity.
        allAttrReturnTemplate.addAttribute(new Attribute("*", "*"));
        Entity clientDefaults = null;
        Entity perms = null;

        // given the ent GUIDs, query by example to read the settings and permissions
        // from the database instead of having them hard-coded into this class
        if(null != GLOBAL_USER_DEFAULT_SETTINGS_GUID)
        {
            Entity matchTmpl2 = new Entity();
            matchTmpl2.setEntityDef("font.clientSettings");
            matchTmpl2.setGUID(GLOBAL_USER_DEFAULT_SETTINGS_GUID);
            Entity clientSettingsResults[] =
                    fontsei.queryByExample(creds, matchTmpl2, allAttrReturnTemplate, null);
            if(null != clientSettingsResults && clientSettingsResults.length > 0)
                clientDefaults = clientSettingsResults[0];
        }

        if(null != GLOBAL_USER_DEFAULT_PERMS_GUID)
        {
            Entity matchTmpl3 = new Entity();
            matchTmpl3.setEntityDef("font.permissions");
            matchTmpl3.setGUID(GLOBAL_USER_DEFAULT_PERMS_GUID);
            Entity[] permsResults =
                    fontsei.queryByExample(creds, matchTmpl3, allAttrReturnTemplate, null);
            if(null != permsResults && permsResults.length > 0)
                perms = permsResults[0];
        }

        if(null == clientDefaults)
        {
            CoreServiceLog.warn(
                    "Database / data integrity issue: can't read default client settings from server.");
            // database issue!  return the hard-coded preferences
            defaultDetails.addPreference(new Preference("font.clientSettings.personal-workgroup-is-local", "false"));
            defaultDetails.addPreference(new Preference("font.clientSettings.replication-interval", "300"));
            defaultDetails.addPreference(new Preference("font.clientSettings.manage-system-fonts-enabledV2", "false"));
            defaultDetails.addPreference(new Preference("font.clientSettings.disable-startup-sets", "false"));
            defaultDetails.addPreference(new Preference("font.clientSettings.has-personal-workgroup", "false"));
            defaultDetails.addPreference(new Preference("font.clientSettings.replication-policy", "on-demand-local-cache"));
        }
        else // we've got one or more default client setting attrs in the database
        {
            Collection<Attribute> settings = clientDefaults.getAttributesAsCollection();
            // Each attribute becomes a preference under its own name and value.
            for(Attribute attr : settings)
                defaultDetails.addPreference(new Preference(attr.getName(), attr.getValue()));
        }

        if(null == perms)
        {
            CoreServiceLog.warn(
                    "Database / data integrity issue: can't read default client permissions from server.");
            Permission perm =
                    new Permission("font.permissions.canChangeOwnPassword", true, "user-global", null, false);
            defaultDetails.addPermission(perm);
            perm =
                    new Permission("font.permissions.canActivateAcrossWorkgroups", false, "user-global", null, false);
            defaultDetails.addPermission(perm);
        }
        else // got one or more permissions
        {
            Collection<Attribute> permAttrs = perms.getAttributesAsCollection();
            for(Attribute attr : permAttrs)
            {
                // Boolean.parseBoolean yields true only for "true" in any letter case, so a value
                // such as "yes" or "1" gives a denied permission; every permission gets the
                // user-global scope.
                defaultDetails.addPermission(new Permission(attr.getName(),
                        Boolean.parseBoolean(attr.getValue()), "user-global", null, false));
            }
        }

        return defaultDetails;
    }

    /**
     * This method corresponds to getting the role for the user.
     */
    private void getRole()
    {
        // Column 5 holds the role name; addUser calls this only when at least seven columns exist,
        // so the index is present.
        roleName = userArray.get(5);

        if ( roleNames.contains(roleName) )
        {
            // assgn users to groups with roles that actually exist
            useDefaultRole = false;
            getRoleUUIDForName();
        }
        else
        {
            // roles don't exist
            useDefaultRole = true;
            // An empty role column falls back to group defaults silently; only a named but unknown
            // role is logged.
            if (!roleName.equals(""))
            {
                CoreServiceLog.warn("Role not found: \"" + roleName + "\", using default role instead.");
            }
        }
    }

    /**
     * This method gets the role UUID for the current role name.
     */
    private void getRoleUUIDForName()
    {
        // The loop has no break, so with duplicate names the last match wins; a match exists
        // because roleNames was built from roleList and getRole checks it first.
        for(Role role : roleList)
        {
            if(role.getName().equals(roleName))
            {
                currentRoleUUID = role.getUuid();
            }
        }
    }

    /**
     * This method updates the current group that is being edited.
     */
    private void updateGroup()
    {
        // The request adds exactly one user to the group and removes none, setting the override
        // flag together with currentRoleUUID.
        UserInGroupInfo userGroupInfo = new UserInGroupInfo();
        userGroupInfo.setUserUUID(currentUser.getUuid());
        userGroupInfo.setUserOverridesRole(true);
        userGroupInfo.setRoleUUID(currentRoleUUID);
        UserInGroupInfo[] usersToAdd = new UserInGroupInfo[1];
        usersToAdd[0] = userGroupInfo;
        String[] usersToRemove = new String[0];
        try
        {
            // Failures are printed and swallowed, so the import continues with the next group.
            fontsei.updateGroup(creds, currentGroup, usersToAdd, usersToRemove);
        }
        catch (EspException e)
        {
            e.printStackTrace();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * This method gets the group for the current group name.
     */
    private void getGroupForName()
    {
        // The group object from groupList is changed in place, so its version stays -1 for later
        // lines of the same request; with duplicate names the last match wins.
        for(Group group : groupList)
        {
            if(group.getName().equals(groupName))
            {
                currentGroup = group;
                final int tmp = -1;
                currentGroup.setVersion(tmp);
            }
        }
    }

}
