/*
 * Holds a script or stylesheet resource whose bytes come from a DataSource, a URL, or joined
 * Base64 text of gzip-compressed content. getData reads the whole source on every call and, for
 * the string form, decodes the Base64 and then decompresses it. getHtml, write and writeFile all
 * build on getData. getHtml inlines the content in a tag chosen by file extension, while writeFile
 * saves it under its filename in a directory and accepts an existing file only if its bytes match
 * exactly.
 */
package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.Base64;
import com.lanvalix.cust.io.Gzip;
import com.lanvalix.cust.io.StringDataSource;
import com.lanvalix.cust.io.exporter.RowExporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.activation.DataSource;
import javax.activation.URLDataSource;

import org.apache.commons.io.IOUtils;

public class DependencyResource
{
	/**
	 * Set only by the varargs constructor, and tells getData to Base64-decode and then decompress
	 * what it reads.
	 */
	protected boolean base64Encoded = false;
	protected DataSource m_data;
	protected String m_filename;

	public DependencyResource(DataSource data)
	{
		if (data == null) { throw new NullPointerException(); }
		this.m_filename = data.getName();
		this.m_data = data;
	}

	public DependencyResource(URL data)
	{
		if (data == null) { throw new NullPointerException(); }
		this.m_filename = data.toString();
		this.m_filename = this.m_filename.substring(this.m_filename.lastIndexOf('/') + 1);
		this.m_data = new URLDataSource(data);
	}

	public DependencyResource(String filename, String... base64CompressedData)
	{
		this.m_filename = filename;
		StringBuilder sb = new StringBuilder();
		base64Encoded = true;
		// The parts are joined in order with no separator, so Base64 text split across several
		// literals is reassembled before decoding; no parts gives an empty string.
		for (String s : base64CompressedData)
		{
			sb.append(s);
		}
		m_data = new StringDataSource(sb.toString());
	}

	public byte[] getData()
	{
		try
		{
			// Nothing is cached, so each call reopens and rereads the source, and any IOException
			// is rethrown unchecked.
			try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream())
			{
				try (InputStream in = m_data.getInputStream())
				{
					IOUtils.copy(in, byteOut);
				}
				byte[] data = byteOut.toByteArray();
				if (base64Encoded)
				{
					// ISO-8859-1 maps each byte to exactly one char, so the Base64 text reaches
					// decode unchanged.
					String str = new String(data, "ISO-8859-1");
					data = Base64.decode(str);
					data = Gzip.decompress(data);
				}
				return data;
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public String getFilename()
	{
		return this.m_filename;
	}

	public String getHtml()
	{
		try
		{
			String tagName;
			// Only the suffix is tested, case-insensitively and with no dot required, so both
			// "app.JS" and "x.css" are accepted.
			if (this.m_filename.toLowerCase().endsWith("js"))
			{
				tagName = "script";
			}
			else if (this.m_filename.toLowerCase().endsWith("css"))
			{
				tagName = "style";
			}
			else
			{
				throw new RuntimeException("Unsupported file: " + m_filename);
			}
			// The content is decoded as UTF-8 and placed between the tags as is, without HTML
			// encoding.
			return "<" + tagName + ">" + new String(getData(), "UTF-8") + "</" + tagName + ">";
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void write(OutputStream out) throws IOException
	{
		out.write(getData());
	}

	public void writeFile(File dir) throws FileNotFoundException, IOException
	{
		File file = new File(dir, this.m_filename);
		byte[] data = getData();

		// Rewriting an identical file is a no-op, so repeated exports into one directory succeed,
		// while differing content throws instead of being overwritten.
		if (file.exists())
		{
			byte[] fileData = read(file);
			if (equals(fileData, data))
			{
				// it's the same file
				return;
			}
			else
			{
				throw new RuntimeException("A file named \"" + this.m_filename + "\" already exists.");
			}
		}
		else
		{
			// createNewFile returns false if the file came into being after the exists check
			// above.
			if (file.createNewFile())
			{
				try (FileOutputStream out = RowExporter.createFileOutputStream(file))
				{
					out.write(data);
				}
			}
			else
			{
				throw new RuntimeException("File.createNewFile() failed for " + this.m_filename);
			}
		}
	}

	private boolean equals(byte[] array1, byte[] array2)
	{
		// Arrays of different lengths differ at once; otherwise the loop compares each byte in
		// turn.
		if (array1.length != array2.length)
		{
			return false;
		}
		for (int i = 0; i < array1.length; i++)
		{
			if (array1[i] != array2[i])
			{
				return false;
			}
		}
		return true;
	}

	private byte[] read(File file) throws FileNotFoundException, IOException
	{
		// Reads in 4 KiB chunks until read returns -1 at end of stream.
		byte[] chunk = new byte[1024*4];

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (FileInputStream in = new FileInputStream(file))
		{
			int read;
			while ((read = in.read(chunk,  0, chunk.length)) != -1)
			{
				out.write(chunk, 0, read);
			}
		}
		return out.toByteArray();
	}
}
