/*
 * Tests AclManager's constructors and isActionAllowed paths against mocked persistence. setUp
 * builds the manager over a mock persistor and creates admin credentials carrying a login ID. It
 * then stubs the persistor's query interfaces, statically mocks PersistorFactory so any
 * getPersistor call yields the same mock, and intercepts construction of
 * GetAccessControlsTransaction so its doTransaction returns the AccessControlTestUtilities fixture
 * list. The constructor tests read private fields of the built manager through reflection and
 * check only that they are non-null.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.db.persistor.PermissionsQueriesIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.UtilsIF;
import dalveza.esp.core.manager.transaction.GetAccessControlsTransaction;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.EspTestCase;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.core.classloader.annotations.SuppressStaticInitializationFor;
import org.powermock.modules.junit4.legacy.PowerMockRunner;

/**
 * PowerMockRunner with AclManager in PrepareForTest lets whenNew replace `new` calls made inside
 * AclManager. Suppressing PersistorFactory's static initializer keeps its class setup from running
 * when mockStatic loads it.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({AclManager.class, PersistorFactory.class})
@SuppressStaticInitializationFor("dalveza.esp.core.db.persistor.PersistorFactory")
public class AclManagerTestHappyPath extends EspTestCase {

	private AclManager classUnderTest;
	private Credentials mockCredentials;
	private String[] mockAclGuids;
	private List<Map<String, Set<AccessControl>>> mockAccessControlsCollection;

	private static final Logger LOGGER = Logger.getLogger(AclManagerTestHappyPath.class);
	
	@Mock private PersistorIF mockPersistor;
	@Mock private PermissionsQueriesIF mockPermissionsQueries;
	@Mock private CommonQueriesIF mockCommonQueries;
	@Mock private Entity mockUserEntity;
	@Mock private GetAccessControlsTransaction mockAccessControlTransaction;
	@Mock private UtilsIF mockUtils;

	@Before
	public void setUp() throws Exception {

		BasicConfigurator.configure();
		// The @Mock fields stay null until this runs, so it must come before the constructor call
		// and the stubbing below use them.
		MockitoAnnotations.initMocks(this);

		classUnderTest = new AclManager(mockPersistor);
		mockCredentials = setupMockCredentials();
		mockAclGuids = createMockAclGuids();

		establishMockPersistorBehavior();

		// Every GetAccessControlsTransaction constructed with any arguments becomes this mock, so
		// its result is the fixture list rather than a database query.
		PowerMockito.whenNew(GetAccessControlsTransaction.class).withAnyArguments().thenReturn(mockAccessControlTransaction);
		Mockito.when(mockAccessControlTransaction.doTransaction()).thenReturn(AccessControlTestUtilities.getAccessControlList());

	}

	@Test
	public void testConstructorWithPersistorArgWorks() throws NoSuchFieldException, IllegalAccessException {

		AclManager actual = new AclManager(mockPersistor);
		assertNotNull("The constructed AclManager instance should exist.", actual);
		Object persistor = getValueForField(actual, "persistor");
		assertNotNull("This constructor should initialize a persistor", persistor);
	}

	@Test
	public void testConstructorWithCredentialsArgWorks() throws PersistenceException, NoSuchFieldException, IllegalAccessException {

		// PersistorFactory is statically mocked in setUp, so any getPersistor call made along this
		// path returns mockPersistor.
		AclManager actual = new AclManager(mockCredentials);
		assertNotNull("The constructed AclManager instance should exist.", actual);
		Object persistor = getValueForField(actual, "persistor");
		assertNotNull("With this constructor, persistor should be set.", persistor);
		Object cascadedAcls = getValueForField(actual, "cascadedAcls");
		assertNotNull("With this constructor, cascadedAcls should be set.", cascadedAcls);
		Object creds = getValueForField(actual, "creds");
		assertNotNull("With this constructor, the creds should be set.", creds);

	}

	public void testAdminCredentialsCanAddAccessControlsSuccessfully() throws IOException {

		AccessControl[] actual = classUnderTest.addAccessControls(mockCredentials, AccessControlTestUtilities.getAccessControlList());
		assertNotNull(actual);

	}

	@Test
	public void testIsActionAllowedWithValidCredentialsAndAction() {
		// Starting at false means a caught EspException is only logged, and the assertion below
		// then fails instead of the exception propagating.
		boolean actual = false;
		try {
			actual = classUnderTest.isActionAllowed(mockCredentials , 24);
		} catch (EspException e) {
			LOGGER.error("attempting to call isActionAllowed threw an EspException:  " + e);
		}

		assertTrue("The admin set of access controls should enable a user to change their own password.", actual);
	}

	@Test
	public void testIsActionAllowedWithQueryActionAndAdminCredentials() {

		boolean actual = false;
		try {
			actual = classUnderTest.isActionAllowed(mockCredentials, 7);
		} catch (EspException e) {
			LOGGER.error("attempting to call isActionAllowed threw EspException:  " + e);
		}

		assertTrue("Admin access should permit a user to query for entities.", actual);

	}

	@Test
	public void testIsActionAllowedForChangePasswordAndAnAclWithNullTargetDefs() throws EspException {

		// Fills the package-visible cascadedAcls field from the mocked queries before the
		// two-argument overload is called.
		classUnderTest.cascadedAcls = classUnderTest.getCascadedAcls(mockCredentials);

		Integer action = 24;
		AccessControl accessControl = AccessControlTestUtilities.getPasswordChangeAcl();

		boolean actual = classUnderTest.isActionAllowed(action, accessControl);

		assertTrue("The 'changeMyPassword' acl passed in should be allowed to execute the password change action", actual);
	}

	// Must run after initMocks because every stub here targets a mock field.
	private void establishMockPersistorBehavior() throws PersistenceException {
		Mockito.when(mockPersistor.getPermissionsQueriesIF()).thenReturn(mockPermissionsQueries);
		Mockito.when(mockPersistor.getCommonQueriesIF()).thenReturn(mockCommonQueries);
		Mockito.when(mockPersistor.getUtilsIF()).thenReturn(mockUtils);
		// The casts give the generic anyObject matcher the parameter's type so the stubbed call
		// compiles against the intended signature.
		Mockito.when(mockPermissionsQueries.getUserAndGroupGuids((Credentials) Matchers.anyObject())).thenReturn(mockAclGuids);
		Mockito.when(mockPermissionsQueries.getAccessControls(Matchers.anyString(), Matchers.anyString(), (Credentials) Matchers.anyObject())).thenReturn(mockAccessControlsCollection);
		Mockito.when(mockCommonQueries.getEntityForGuid(Matchers.anyString(), Matchers.anyString(), (Entity) Matchers.anyObject(), Matchers.anyBoolean(), (Credentials) Matchers.anyObject())).thenReturn(mockUserEntity);
		// Only these two attribute keys are stubbed, and any other getAttribute call on the mock
		// entity returns null.
		Mockito.when(mockUserEntity.getAttribute("esp.user.shortname")).thenReturn(new Attribute("esp.user.shortname", "mockUser"));
		Mockito.when(mockUserEntity.getAttribute("esp.group.name")).thenReturn(new Attribute("esp.group.name", "group"));

		// mockStatic replaces every static method of PersistorFactory, so getPersistor is stubbed
		// explicitly on the next line.
		PowerMockito.mockStatic(PersistorFactory.class);
		PowerMockito.when(PersistorFactory.getPersistor((PersistorFactory.PersistorType) Matchers.anyObject())).thenReturn(mockPersistor);
	}


	private String[] createMockAclGuids() {

		// The first GUID is the same string used as the login ID in setupMockCredentials.
		String[] guids = new String[2];
		guids[0] = "2fac1234-31f8-11b4-a222-08002b34c003";
		guids[1] = "2fac1234-31f8-11b4-a222-08002b34c004"; 


		return guids;
	}

	private Credentials setupMockCredentials() {

		// Starts from the administrator credentials, and addOrReplaceAttribute then overwrites any
		// existing login ID attribute with the given value.
		Credentials mockCred = Credentials.getAdministratorCreds();

		Attribute loginId = new Attribute("credentials.esp.loginID", "2fac1234-31f8-11b4-a222-08002b34c003");
		mockCred.addOrReplaceAttribute(loginId);

		return mockCred;
	}

	// getDeclaredField searches only the runtime class itself, not its superclasses, and throws
	// NoSuchFieldException for a name that is not declared there. setAccessible lets private
	// fields be read.
	private Object getValueForField(Object actual, String fieldName) throws  NoSuchFieldException,
	IllegalAccessException {
		Object value = null;
		Field field = actual.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		value = field.get(actual);
		return value;
	}
}
