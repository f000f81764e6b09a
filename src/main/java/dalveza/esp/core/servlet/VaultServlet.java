package dalveza.esp.core.servlet;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.repository.FuidToUrlVaultMappingStrategy;
import dalveza.esp.core.repository.Vault;
import dalveza.esp.core.repository.VaultMappingStrategy;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.product.CredentialsValidator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;

/**
 * This servlet downloads files out of the Vault (GET) and uploads
 *  files into it (POST).
 */
public class VaultServlet extends HttpServlet
{
	/* statics --------------------------- */
	private static final long serialVersionUID = 1L;

	// strategy used to map fuid to url
	static VaultMappingStrategy mappingStrategy = new FuidToUrlVaultMappingStrategy();

	/* static initializers -------------- */
	static
	{
		CoreServiceLog.debug("LOADING dalveza.esp.core.servlet.VaultServlet");
	}

	/* methods -------------------------- */

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	 throws IOException, ServletException
	{
		long start = System.currentTimeMillis();
		CoreServiceLog.debug("Vault: GET request");

		// The fuid is mapped to a vault path by the same strategy that ReportServlet uses.
		String fuid = request.getParameter("fuid");
		CoreServiceLog.debug("fuid=" + fuid);

		// message logger
		if(CoreServiceLog.isMessageLoggingEnabled())
			CoreServiceLog.logClientMessage("Vault: GET", fuid);

		// defname param for obtaining mime-type & filename for
		// a download
		String defnameParam = request.getParameter("defname");

		// map fuid to vault url
		String url = null;
		try
		{
			url = mappingStrategy.UrlForFuid(fuid);
		}
		catch(InvalidUuidException e)
		{
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// file path
		File file = new File(Vault.getVaultLocation() + File.separator + url);

		// check that the file exists
		if(!file.exists())
		{
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		CoreServiceLog.debug("path=" + file.getAbsolutePath());

		// get mimetype
		String mime = request.getParameter("mime-type");

		// download filename
		String fileName = null;

		// if a defname param passed in
		if( (null != defnameParam) && (defnameParam.length() > 0) )
		{
			// read what we need out of the asset
			Entity assetEnt = readAssetEntityFromDatabase(fuid, defnameParam);
			// When the asset entity is found, its mime type replaces the mime-type request
			// parameter, and its filename sets the download name.
			if(null != assetEnt)
			{
				// read mime type from asset
				mime = assetEnt.getAttributeValueString("esp.asset.mime-type");
				// Spaces become underscores because the filename goes into the header unquoted,
				// e.g. "my report.pdf" becomes "my_report.pdf".
				fileName = assetEnt.getAttributeValueString("esp.asset.filename");
				// replace spaces with under score
				if(null != fileName)
					fileName = fileName.replaceAll(" ", "_");
				if( (null != fileName) && (fileName.length() > 0) )
				{
					// add a header to the response
					response.setHeader("content-disposition",
					 "attachment; filename=" + fileName);
				}
			}
		}

		// Without a mime type, octet-stream is sent and no disposition is added. With a mime type
		// but no filename, a bare "attachment" disposition is sent.
		if(mime == null)
			mime = "application/octet-stream";
		else if(null == fileName)
			response.setHeader("content-disposition", "attachment");
		response.setContentType(mime);
		BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));

		// Use buffered stream for best performance
		BufferedOutputStream os = new BufferedOutputStream(response.getOutputStream());

		// The file is copied in 16 KB chunks.
		byte[] buffer = new byte[16384];
		int numRead = 0;
		while((numRead = is.read(buffer, 0, buffer.length)) != -1)
		{
			os.write(buffer, 0, numRead);
		}
		// Taken before the streams are closed, so the final flush on close is not counted in the
		// logged time.
		long end = System.currentTimeMillis();

		is.close();
		os.close();

		CoreServiceLog.debug("DOWNLOAD TIME: \t" + new Long(end - start));
	}

	// reads the filename and mime type of the asset with the given fuid,
	// querying with mock administrator credentials
	Entity readAssetEntityFromDatabase(String fuid, String defname)
	{
		// Returns null if no entity matches or if any error, which is logged, occurs during the
		// query.
		Entity assetEnt = null;

		// get persistor
		PersistorIF persistor = PersistorFactory.getPersistor();
		// Set only after beginTransaction succeeds, so commit is only attempted on a transaction
		// that was opened.
		boolean openedTransaction = false;

		try
		{
			// open transaction
			persistor.getTransactionIF().beginTransaction();

			// remember to commit it
			openedTransaction = true;

			// construct fields
			Entity returnTemplate = new Entity();
			returnTemplate.addAttribute(new Attribute("esp.asset.filename", "*"));
			returnTemplate.addAttribute(new Attribute("esp.asset.mime-type", "*"));

			// mock credentials
			Credentials creds = Credentials.getAdministratorCreds();
			Attribute cookie = new Attribute("C3E5C2AD-57D2-EA4A-C316-5DDB90323F17",
			 CredentialsValidator.INTERNAL_COOKIE_VALUE);
			creds.addOrReplaceAttribute(cookie);
			Attribute mockLoginID = new Attribute("credentials.esp.loginID",
			 CredentialsValidator.INTERNAL_COOKIE_VALUE);
			creds.addOrReplaceAttribute(mockLoginID);

			// Finds the single entity of type defname whose esp.asset.fuid equals the given fuid,
			// asking only for the attributes in returnTemplate.
			assetEnt = persistor
			   .getCommonQueriesIF()
			    .getUniqueEntityWithUniqueAttribute(defname,
			     "esp.asset.fuid", fuid, returnTemplate, null, creds);
		}
		catch(Throwable e)
		{
			CoreServiceLog.error("Unexpected persistence error: ", e);
		}
		finally
		{
			// commit transaction if we opened it
			if(openedTransaction)
			{
				try
				{
					// Commits even when the query failed, because the transaction was opened.
					persistor.getTransactionIF().commitTransaction();
				}
				catch(PersistenceException e)
				{
					CoreServiceLog.error("Commit of simple query transaction failed", e);
				}
			}
		}
		return assetEnt;
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
	 throws IOException, ServletException
	{
		long start = System.currentTimeMillis();
		CoreServiceLog.debug("Vault: POST request");

		String fuid = request.getParameter("fuid");
		CoreServiceLog.debug("fuid=" + fuid);

		// message logger
		if(CoreServiceLog.isMessageLoggingEnabled())
			CoreServiceLog.logClientMessage("Vault: POST", fuid);

		// map fuid to vault url
		String url = null;
		try
		{
			url = mappingStrategy.UrlForFuid(fuid);
		}
		catch(InvalidUuidException e)
		{
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// file path
		File file = new File(Vault.getVaultLocation() + File.separator + url);

		// create if necessary
		if(!file.exists())
		{
			// An empty file is created first. An existing empty file is accepted as an upload
			// target below.
			file.createNewFile();
		}
		else
		{
			// refuse to overwrite content that was already uploaded
			if(file.length() > 0L)
			{
				CoreServiceLog.debug("The requested file has already been uploaded.");
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
		}

		CoreServiceLog.debug("path=" + file.getAbsolutePath());

		// use org.apache.commons.fileupload
		if(FileUpload.isMultipartContent(request))
		{
			try
			{
				// Create a new file upload handler
				DiskFileUpload upload = new DiskFileUpload();
				// Parse the request
				List items = upload.parseRequest(request);

				// Process the uploaded items
				Iterator i = items.iterator();
				while(i.hasNext())
				{
					FileItem item = (FileItem) i.next();
					CoreServiceLog.debug(" ### item: " + item);
					CoreServiceLog.debug("   * size: " + item.getSize());
					// Every non-form part is written to the same target file.
					if(!item.isFormField())
						item.write(file);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		else
		{
			// A non-multipart request gets 404, and the empty file created above stays in place.
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}

		long end = System.currentTimeMillis();
		// Logged in seconds, e.g. 1500 ms is logged as "1.5 seconds".
		CoreServiceLog.debug("UPLOAD TIME: " + (double) (end - start) / 1000 + " seconds");
	}
}
