package dalveza.esp.core.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * This allows the overloading of the headers after the chain.doFilter()
 *  call.
 */
public class HerrDoktorKollektorHttpServletResponseWrapper
 extends HttpServletResponseWrapper
{
	// collects everything written to the response in memory
	private class HDKServletOutputStream extends ServletOutputStream
	{
		/**
		 * The whole response body is held in memory. The buffer starts at 8000 bytes and grows as
		 * needed.
		 */
		ByteArrayOutputStream outputBytes = new ByteArrayOutputStream(8000);
		public void write(int value) throws IOException
		{
			// Only the low 8 bits are kept, as the OutputStream.write(int) contract requires.
			outputBytes.write((byte) value);
		}

		public byte[] getBytes()
		{
			return outputBytes.toByteArray();
		}

		public boolean isReady()
		{
			// Writes go to memory and never block, so the stream is always ready. Non-blocking
			// output through a WriteListener is not supported.
			return true;
		}

		public void setWriteListener(javax.servlet.WriteListener listener)
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * A single buffer backs both getOutputStream and getWriter, so bytes and text end up in the
	 * same body.
	 */
	HDKServletOutputStream hsos = new HDKServletOutputStream();
	PrintWriter pw;

	public HerrDoktorKollektorHttpServletResponseWrapper(HttpServletResponse response)
	{
		super(response);
	}

	/**
	 * Returns a ServletOutputStream.
	 *
	 * @return ServletOutputStream a OutputStream
	 * @exception IOException if an input or output error occurs
	 */
	public ServletOutputStream getOutputStream()
	throws IOException
	{
		return hsos;
	}

	/**
	 * Returns a <code>java.io.PrintWriter</code> object that writes text to the client.
	 *
	 * @return the PrintWriter object
	 * @exception IOException
	 */
	public PrintWriter getWriter()
	throws IOException
	{
		// The writer is created once, so text it has buffered is not lost between calls. It
		// encodes with the response's character encoding.
		if (pw == null)
			pw = new PrintWriter(new OutputStreamWriter(hsos, getCharacterEncoding()));
		return pw;
	}

	/**
	 * Returns the bytes that were handed over to us as binary
	 *  outputstream content.
	 */
	public byte[] getBytes()
	{
		// push out text still buffered in the writer
		if (pw != null)
			pw.flush();
		// Callers must take the bytes only after the servlet has finished writing. The flush above
		// makes sure writer output is included.
		return hsos.getBytes();
	}
}
