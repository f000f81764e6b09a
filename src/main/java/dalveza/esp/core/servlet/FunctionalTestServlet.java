/*
 * Runs JUnit 3 test classes inside the container on a GET or POST and writes their failures and
 * errors back as plain text. At init the servlet reads a resource named by an init parameter and
 * loads one class per line. Each class is added to a suite holding all of them and is also indexed
 * by its last dot-separated name. A request with a testName parameter runs only the class found
 * under that name, and without it the whole suite runs.
 */
package dalveza.esp.core.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * This class allows functional tests (JUnit) to be run on demand within
 * a servlet container.  The tests are listed in a configuration file
 * named by the init parameter dalveza.esp.core.test.config.
 *
 */
public class FunctionalTestServlet extends HttpServlet
{
	/* static vars ---------------------------------------------- */
	private static final long serialVersionUID = 1L;
	private static final String TEST_CONFIG_KEY = "dalveza.esp.core.test.config";

	/* instance vars -------------------------------------------- */
	private Map<String,Class> testNameMap = new HashMap<String,Class>();
	private static final String TEST_NAME_PARAM = "testName";
	private TestSuite fullTestSuite = new TestSuite();

	/* public methods ------------------------------------------- */
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		configureFunctionalTests(config);
	}

	public void processRequest(HttpServletRequest request, HttpServletResponse response)
	throws IOException
	{
		TestSuite suite = new TestSuite();
		TestRunner runner = new TestRunner();
		String testName = request.getParameter(TEST_NAME_PARAM);
		TestResult result;

		// A testName of LoginTest matches a class listed as a.b.LoginTest, and the lookup is
		// case-sensitive.
		if(null != testName)
		{
			// -> this is one specific test
			Class clazz = this.testNameMap.get(testName);
			// An unknown name throws an unchecked exception with no message, so the request fails
			// before any report is written.
			if(null == clazz)
			{
				// unknown test name
				throw new RuntimeException();
			}
			suite.addTestSuite(clazz);
			result = runner.doRun(suite);
		}
		else
		{
			// -> this is all the configured tests
			result = runner.doRun(this.fullTestSuite);
		}

		// failures
		Enumeration e = result.failures();
		// This is set before the first getWriter call because the writer's encoding is fixed when
		// it is obtained.
		response.setContentType("text/plain");
		response.getWriter().println("FAILURES\n\n");
		while(e.hasMoreElements())
		{
			TestFailure fail = (TestFailure) e.nextElement();
			response.getWriter().println(fail);
			response.getWriter().println("\n\n\n");
		}

		// errors
		Enumeration errs = result.errors();
		response.getWriter().println("ERRORS\n\n");
		while(errs.hasMoreElements())
		{
			TestFailure err = (TestFailure) errs.nextElement();
			response.getWriter().println(err);
			response.getWriter().println("\n\n\n");
		}
		response.getWriter().close();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws IOException
	{
		processRequest(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws IOException
	{
		processRequest(request, response);
	}

	/* private methods ------------------------------------------ */
	private void configureFunctionalTests(ServletConfig config)
	{
		String testConfigFile = config.getInitParameter(TEST_CONFIG_KEY);
		// Without the parameter, init throws and the servlet is not put into service.
		if(null == testConfigFile)
		{
			throw new RuntimeException("Functional test configuration file could not be found.");
		}
		loadTests(testConfigFile);
	}

	private void loadTests(String testConfigFile)
	{
		try
		{
			InputStream in = getServletContext().getResourceAsStream(testConfigFile);
			// A configured path that names no resource is not treated as an error: the suite stays
			// empty and a full run reports nothing.
			if(null == in)
			{
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			while(reader.ready())
			{
				String testName = reader.readLine();
				Class clazz = Class.forName(testName);
				// get last token of name (short name)
				StringTokenizer st = new StringTokenizer(testName, ".");
				String name = null;
				while(st.hasMoreTokens())
				{
					// Only the last token is kept, so a.b.LoginTest is indexed as LoginTest. Two
					// classes with the same short name both run in the full suite, but the map
					// keeps only the later one.
					name = st.nextToken();
				}
				if(null == name)
				{
					throw new RuntimeException("Name of class is not valid");
				}
				// add to full test suite
				this.fullTestSuite.addTestSuite(clazz);

				// also index this by its "simple name"
				this.testNameMap.put(name, clazz);
			}
		}
		catch(Exception e)
		{
			// Any load failure, such as a class name that cannot be found, is rethrown unchecked
			// and aborts init.
			throw new RuntimeException(e);
		}
	}
}
