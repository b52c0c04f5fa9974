package com.belrovia.UpdateService;

import com.belrovia.base.WLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the byte range from nStartPos up to nEndPos of one URL into a shared file, resuming from
 * nReadPos.
 */
public class FileSplitterFetch extends Thread
{
	private String sURL;
	public long nStartPos;
	public long nReadPos;
	public long nEndPos;
	public int nThreadID;
	public boolean bDownOver = false;
	public boolean bStop = false;
	public FileAccess fileAccess = null;
	public long nProcess = 0;
	
	public FileSplitterFetch(String sURL, String sName, long nStart, long nRead, long nEnd, int id) throws IOException
	{
		this.sURL = sURL;
		this.nStartPos = nStart;
		this.nReadPos = nRead;
		this.nEndPos = nEnd;
		nThreadID = id;
		// The file is opened at nReadPos, so writes continue where this slice left off.
		fileAccess = new FileAccess(sName, this.nReadPos);
	}
	
	@Override
	public void run()
	{
		WLog.log("Download : start file splitter fetch [" + nThreadID + "]");
		WLog.log("Download : Url [" + sURL + "]");
		// After any failure the loop reconnects and asks again from nReadPos, so bytes already
		// written are not fetched twice. It keeps retrying until the slice is done, bStop is
		// set or the server ignores the range.
		while (nReadPos < nEndPos && !bStop)
		{
			HttpURLConnection httpConnection = null;
			try
			{
				URL url = new URL(sURL);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setConnectTimeout(30000);
				httpConnection.setReadTimeout(30000);
				// Resume from the current read position
				String sProperty = "bytes=" + nReadPos + "-";
				httpConnection.setRequestProperty("RANGE", sProperty);
				WLog.log("Download : Property [" + sProperty + "]");
				// A server that ignores the range answers 200 with the file from byte 0, which does not
				// belong at nReadPos: the slice ends unfinished and the download fails.
				if (nReadPos > 0 && httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
					break;
				
				InputStream input = httpConnection.getInputStream();
				WLog.log("Download : get input stream");

				byte[] b = new byte[1024];
				int nRead;
				while ((nRead = input.read(b, 0, 1024)) > 0 && !bStop)
				{
					nReadPos += fileAccess.write(b, 0, nRead);
					// The Range header is open-ended, so the server keeps sending past nEndPos.
					// Reading stops once the slice end is reached, and nReadPos is capped at
					// nEndPos so that progress sums never exceed the slice length.
					if (nEndPos - nReadPos <= 0)
					{
						nReadPos = nEndPos;
						break;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				WLog.log(e.getMessage());
			}
			finally
			{
				if (httpConnection != null)
					httpConnection.disconnect();
			}
		}
		bDownOver = true;
		WLog.log("Download : end file splitter fetch [" + nThreadID + "]");
	}
	
	public void splitterStop()
	{
		bStop = true;
	}
	
	// Returns the Content-Length, -1 if unknown, -2 on an HTTP error status
	public static int getFileSize(String urlStr)
	{
		int nFileLength = -1;
		HttpURLConnection httpConnection = null;
		
		try
		{
			URL url = new URL(urlStr);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setConnectTimeout(30000);
			httpConnection.setReadTimeout(30000);
			
			int responseCode = httpConnection.getResponseCode();
			if (responseCode >= 400)
			{
				nFileLength = -2;
			}
			else
			{
				// Scans header keys until one is null. Header names are matched in any case.
				for (int i = 1;; i++)
				{
					String sHeader = httpConnection.getHeaderFieldKey(i);
					if (sHeader != null)
					{
						if (sHeader.equalsIgnoreCase("Content-Length"))
						{
							// A length above Integer.MAX_VALUE fails to parse, and -1 is returned.
							nFileLength = Integer.parseInt(httpConnection.getHeaderField(sHeader));
							break;
						}
					}
					else
					{
						break;
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return nFileLength;
		}
		finally
		{
			if (httpConnection != null)
				httpConnection.disconnect();
		}
		
		return nFileLength;
	}
}
