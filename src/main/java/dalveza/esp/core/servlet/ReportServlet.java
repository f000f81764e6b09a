/*
 * Turns an XML report file stored in the Vault into a download. The file is selected by the fuid
 * parameter and resolved to a path through the Vault servlet's shared mapping strategy. The output
 * parameter picks the route: pdf goes through an XSLT-to-FO stylesheet whose SAX output feeds FOP,
 * and every other value is transformed by a stylesheet chosen by name and streamed straight to the
 * response. For PDF, the optional pageSize and orientation parameters become a page width and
 * height in inches that are passed to the stylesheet. One FOP factory is created lazily and reused
 * across requests.
 */
package dalveza.esp.core.servlet;

import dalveza.esp.core.repository.Vault;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.InvalidUuidException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FormattingResults;
import org.apache.fop.apps.PageSequenceResults;

/**
 * This servlet processes XML reports stored in the Vault and converts
 *  them to other documents, e.g., HTML and PDF.
 */
// todo break up
public class ReportServlet extends HttpServlet
{
	/* statics --------------------------- */
	private static final long serialVersionUID = 1L;
	/**
	 * Stylesheets are named stem plus lowercased output type plus suffix, so output=HTML loads
	 * report-xml-to-html.xsl and the PDF route always loads report-xml-to-fo.xsl.
	 */
	public static final String REPORT_XSLT_FILENAME_STEM = "report-xml-to-";
	public static final String XSL_FILE_SUFFIX = ".xsl";
	public static final String XSL_FO_RESOURCE_NAME =
	 REPORT_XSLT_FILENAME_STEM + "fo" + XSL_FILE_SUFFIX;

	// query params
	public static final String REQUESTPARAMETER_FUID = "fuid";
	public static final String REQUESTPARAMETER_OUTPUT = "output";
	public static final String REQUESTPARAMETER_PAGESIZE = "pageSize";
	public static final String REQUESTPARAMETER_ORIENTATION = "orientation";

	// output types
	public static final String OUTPUT_HTML = "html";
	public static final String OUTPUT_PDF = "pdf";

	// pdf page sizes
	public static final String PAGESIZE_LETTER = "letter";
	public static final String PAGESIZE_A4 = "A4";

	// pdf orientations
	public static final String ORIENTATION_LANDSCAPE = "landscape";
	public static final String ORIENTATION_PORTRAIT = "portrait";

	// dimensions of page sizes
	public static final String LETTER_LONGSIDE = "11";
	/**
	 * Dimensions are inch strings handed to the stylesheet unchanged and never parsed here. The
	 * long side becomes the width in landscape and the height in portrait.
	 */
	public static final String LETTER_SHORTSIDE = "8.5";
	public static final String A4_LONGSIDE = "11.6929134";
	public static final String A4_SHORTSIDE = "8.26771654";

	// xslt parameter names for the page dimensions
	public static final String FOPARAM_PAGE_WIDTH = "report-page-width-inches";
	public static final String FOPARAM_PAGE_HEIGHT = "report-page-height-inches";

	// shared FOP factory, created on first use
	static FopFactory fopFactory;

	/* static initializers -------------- */
	static
	{
		// Logs once when the class is initialised.
		CoreServiceLog.debug("LOADING dalveza.esp.core.servlet.ReportServlet");
	}

	/* methods -------------------------- */

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	 throws IOException, ServletException
	{
		// read request parameter
		String fuid = request.getParameter(REQUESTPARAMETER_FUID);
		CoreServiceLog.debug("fuid=" + fuid);

		// read output parameter
		String outputType = request.getParameter(REQUESTPARAMETER_OUTPUT);
		// A missing or empty output means HTML, so a request carrying only fuid returns the HTML
		// rendering.
		if( (null == outputType) || (outputType.length() == 0) )
			outputType = OUTPUT_HTML;
		CoreServiceLog.debug("output=" + outputType);

		// optional pdf parameters
		String pageSize = request.getParameter(REQUESTPARAMETER_PAGESIZE);
		String orientation = request.getParameter(REQUESTPARAMETER_ORIENTATION);

		// map fuid to vault url
		String url = null;
		try
		{
			// This uses the same mapping as the Vault servlet, so a fuid resolves to the same
			// stored file. A malformed fuid ends the request with 400 and no body.
			url = VaultServlet.mappingStrategy.UrlForFuid(fuid);
		}
		catch(InvalidUuidException e)
		{
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// file path
		File xmlFile = new File(Vault.getVaultLocation() + File.separator + url);

		// check that the file exists
		if(!xmlFile.exists())
		{
			// A fuid that maps to no stored file gives 404 before any stylesheet is loaded.
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		CoreServiceLog.debug("xml report path: " + xmlFile.getAbsolutePath());

		// Only pdf, in any letter case, takes the FOP route. Any other value, including unknown
		// ones, is treated as part of a stylesheet name.
		if(!outputType.equalsIgnoreCase(OUTPUT_PDF))
		{
			handleXslTransform(xmlFile, outputType, response);
		}
		else
		{
			handleFoTransform(xmlFile, outputType, pageSize, orientation, response);
		}
	}

	void handleXslTransform(File xmlFile, String outputType, HttpServletResponse response)
	 throws IOException, ServletException
	{
		// xml
		Source xmlSource = new StreamSource(xmlFile);

		// xslt
		String xsltResourceName = REPORT_XSLT_FILENAME_STEM +
		 outputType.toLowerCase() + XSL_FILE_SUFFIX;
		// A name without a leading slash is resolved against this class's package on the class
		// path, so the stylesheets must sit beside this class.
		InputStream xsltResourceStream = getClass().getResourceAsStream(xsltResourceName);
		// A missing stylesheet is only logged, and processing continues with the null stream.
		if(null == xsltResourceStream)
		{
			CoreServiceLog.error("xsltResourceStream came back null for getResourceAsStream on "
			 + xsltResourceName);
		}
		Source xsltSource = new StreamSource(xsltResourceStream);

		// result
		OutputStream os = response.getOutputStream();
		Result result = new StreamResult(os);
		if(result == null)
		{
			CoreServiceLog.error("new javax.xml.transform.stream.StreamResult returned a null result!!! for response.getOutputStream()");
		}

		// transform xml using xslt
		TransformerFactory transFact = TransformerFactory.newInstance();
		Transformer trans = null;
		try
		{
			trans = transFact.newTransformer(xsltSource);
			if(transFact == null)
			{
				CoreServiceLog.error("TransformerFactory returned a null transformer!!! for xsltSource: " + xsltSource.toString());
			}
			trans.transform(xmlSource, result);

			// flush
			os.flush();

			// success
			response.setHeader("content-disposition",
			 "attachment; filename=uts-report." + outputType);
			response.setStatus(HttpServletResponse.SC_OK);
		}
		catch(TransformerConfigurationException e)
		{
			e.printStackTrace();
			// Configuration failures, such as a stylesheet that cannot be compiled, end with
			// status 500 and the exception text in the body.
			response.getOutputStream().print(e.toString());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		catch(TransformerException e)
		{
			e.printStackTrace();
			response.getOutputStream().print(e.toString());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	void handleFoTransform(File xmlFile, String output, String pageSize,
	 String orientation, HttpServletResponse response)
	 throws IOException, ServletException
	{
		// interpret pdf parameters
		String pageWidthArg = null;
		String pageHeightArg = null;
		// Page parameters apply only when both pageSize and orientation are present. If either is
		// missing, or the size is neither letter nor A4, the transformer gets no page parameters.
		if( (null != pageSize) && (null != orientation) )
		{
			// Any orientation other than portrait counts as landscape, so pageSize=A4 with
			// orientation=landscape gives width 11.6929134 and height 8.26771654.
			boolean isLandscape = !orientation.equalsIgnoreCase(ORIENTATION_PORTRAIT);
			if(pageSize.equalsIgnoreCase(PAGESIZE_LETTER))
			{
				if(isLandscape)
				{
					pageWidthArg = LETTER_LONGSIDE;
					pageHeightArg = LETTER_SHORTSIDE;
				}
				else
				{
					pageWidthArg = LETTER_SHORTSIDE;
					pageHeightArg = LETTER_LONGSIDE;
				}
			}
			else if(pageSize.equalsIgnoreCase(PAGESIZE_A4))
			{
				if(isLandscape)
				{
					pageWidthArg = A4_LONGSIDE;
					pageHeightArg = A4_SHORTSIDE;
				}
				else
				{
					pageWidthArg = A4_SHORTSIDE;
					pageHeightArg = A4_LONGSIDE;
				}
			}
		} // end: if page parameters passed in

		// Construct a FopFactory
		// (reuse if you plan to render multiple documents!)
		if(null == fopFactory)
			fopFactory = FopFactory.newInstance();

		// The factory is shared, but a new user agent is made for each request, and the producer
		// set here is recorded in the generated PDF's document information.
		FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
		foUserAgent.setProducer("Dalveza Server Platform");

		// xml
		Source xmlSource = new StreamSource(xmlFile);

		// xslt
		InputStream xsltResourceStream = getClass().getResourceAsStream(XSL_FO_RESOURCE_NAME);
		if(null == xsltResourceStream)
		{
			CoreServiceLog.error("xsltResourceStream came back null for getResourceAsStream on "
			 + XSL_FO_RESOURCE_NAME);
		}
		Source xsltSource = new StreamSource(xsltResourceStream);

		// result
		OutputStream pdfOutputStream = new BufferedOutputStream(response.getOutputStream());

		// transform xml using xslt
		TransformerFactory transFact = TransformerFactory.newInstance();
		Transformer trans = null;
		try
		{
			// Construct fop with desired output format
			Fop fop = fopFactory.newFop("application/pdf", pdfOutputStream);

			// setup xslt Transformer
			trans = transFact.newTransformer(xsltSource);

			// set any page size params
			if( (null != pageWidthArg) && (null != pageHeightArg) )
			{
				// Both values are passed as strings under the FOPARAM names. For example, letter
				// with portrait sets width 8.5 and height 11.
				trans.setParameter(FOPARAM_PAGE_WIDTH, pageWidthArg);
				trans.setParameter(FOPARAM_PAGE_HEIGHT, pageHeightArg);
			}

			if(trans == null)
			{
				CoreServiceLog.error("TransformerFactory returned a null transformer!!! for xsltSource: " + xsltSource.toString());
			}

			// Resulting SAX events (the generated FO) must be piped through to FOP
			Result result = new SAXResult(fop.getDefaultHandler());

			// Do the transformation
			trans.transform(xmlSource, result);

			// success stuff
			FormattingResults foResults = fop.getResults();
			// Page counts are only logged and do not change the response.
			List pageSequences = foResults.getPageSequences();
			if(null != pageSequences)
			{
				Iterator it = pageSequences.iterator();
				while(it.hasNext())
				{
					PageSequenceResults pageSequenceResults = (PageSequenceResults) it.next();
					// An empty page-sequence id is logged as <no id>.
					CoreServiceLog.debug("PageSequence "
					 + (String.valueOf(pageSequenceResults.getID()).length() > 0 ?
					  pageSequenceResults.getID() : "<no id>")
					 + " generated " + pageSequenceResults.getPageCount() + " pages.");
				}
			}
			CoreServiceLog.debug("Generated " + foResults.getPageCount() + " pages in total.");

			// success
			response.setHeader("content-disposition",
			 "attachment; filename=uts-report.pdf");
			// Pushes the PDF bytes still held by the buffer into the response stream.
			pdfOutputStream.flush();
			response.setStatus(HttpServletResponse.SC_OK);
		}
		catch(TransformerConfigurationException e)
		{
			e.printStackTrace();
			response.getOutputStream().print(e.toString());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		catch(TransformerException e)
		{
			e.printStackTrace();
			response.getOutputStream().print(e.toString());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		catch(FOPException e)
		{
			// FOP setup failures are reported the same way as transformation failures: a stack
			// trace to the console, the exception text into the body, and status 500.
			e.printStackTrace();
			response.getOutputStream().print(e.toString());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
