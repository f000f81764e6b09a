package dalveza.esp.core.servlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * This filter adds response headers with the transaction enter and exit
 *  times, and the ESP_HDK_EJB_ENTER and ESP_HDK_EJB_EXIT times kept in
 *  the thread local map of HerrDoktorKollektorData.  Elsewhere we can
 *  consider these times in combination to judge performance.
 */
public class HerrDoktorKollektorFilter implements Filter
{
	public void destroy()
	{
	}

	public void doFilter(ServletRequest request, ServletResponse response,
	 FilterChain chain) throws IOException, ServletException
	{
		// The body is captured in memory so headers can still be added after the chain has run.
		// Once the real response is committed, headers set on it would no longer take effect.
		HerrDoktorKollektorHttpServletResponseWrapper wrapper =
		 new HerrDoktorKollektorHttpServletResponseWrapper((HttpServletResponse) response);
		// set tx enter
		wrapper.setHeader(  HerrDoktorKollektorData.ESP_HDK_TX_ENTER,
		  new Long(System.currentTimeMillis()).toString());
		// The EJB times read below must be recorded by code running on this thread during this
		// call.
		chain.doFilter(request, wrapper);

		// pull ejb times out and put them in
		// HerrDoktorKollektorHttpServletResponseWrapper so they show up
		// in the actual servlet response
		Map<String,String> map = HerrDoktorKollektorData.getMap();
		String ejbEnter = map.get(HerrDoktorKollektorData.ESP_HDK_EJB_ENTER);
		wrapper.setHeader(HerrDoktorKollektorData.ESP_HDK_EJB_ENTER, ejbEnter);
		String ejbExit = map.get(HerrDoktorKollektorData.ESP_HDK_EJB_EXIT);
		wrapper.setHeader(HerrDoktorKollektorData.ESP_HDK_EJB_EXIT, ejbExit);

		// set tx exit
		wrapper.setHeader(  HerrDoktorKollektorData.ESP_HDK_TX_EXIT,
		  new Long(System.currentTimeMillis()).toString());
		// The captured body is written to the real response only after every header has been set.
		response.getOutputStream().write(wrapper.getBytes());
	}

	public void init(FilterConfig config) throws ServletException
	{
	}
}
