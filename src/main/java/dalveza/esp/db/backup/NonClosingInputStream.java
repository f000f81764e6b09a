package dalveza.esp.db.backup;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// A FilterInputStream class that does not close the underlying stream when asked
// to (basically a Stream wrapper for the Stream wrapper)
public class NonClosingInputStream extends FilterInputStream
{
	public NonClosingInputStream(InputStream is)
	{
		super(is);
	}

	// Ignore close requests so the underlying stream stays open
	@Override
	public void close() throws IOException
	{
	}
}
