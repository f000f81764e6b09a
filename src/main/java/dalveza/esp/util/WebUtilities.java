/*
 * Looks up a file name's MIME type by extension in a shared map that the static block fills once
 * at class load.
 */
package dalveza.esp.util;

import javax.activation.MimetypesFileTypeMap;

public class WebUtilities
{
	static MimetypesFileTypeMap mimeTypeMap;
	/**
	 * One entry per line: a MIME type, a tab, then its extensions in lower and upper case.
	 */
	static final String mimeTypesMockFile = "text/html	html htm shtml HTML HTM SHTML"+
		"\nimage/jpg	jpg jpeg jpe JPG JPEG JPE"+
		"\nimage/png	png PNG"+
		"\napplication/pdf	pdf PDF"+
		"\napplication/msword	doc DOC"+
		"\napplication/vnd.openxmlformats-officedocument.wordprocessingml.document	docx DOCX"+
		"\napplication/rtf	rtf RTF"+
		"\ntext/xml	xml XML"+
		"\napplication/zip	zip ZIP\n";
	
	static
	{
		mimeTypeMap = new MimetypesFileTypeMap();
		mimeTypeMap.addMimeTypes(mimeTypesMockFile);
	}
	
	public static String getMimeTypeForFileName( String fileName )
	{
		return mimeTypeMap.getContentType(fileName);
	}
}
