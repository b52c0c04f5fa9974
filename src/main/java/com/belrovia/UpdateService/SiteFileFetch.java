/*
 * Downloads one URL into a file using several FileSplitterFetch threads, each writing its own byte
 * range. The threads' positions are kept in a side file named after the target with .info
 * appended. If that file exists, the constructor loads it and run reuses the saved ranges and read
 * positions instead of splitting anew. run starts the splitters, saves positions every half second
 * while they work, and reports start, progress, finish or failure to the Handler. siteStop asks
 * run and every splitter to stop early.
 */
package com.belrovia.UpdateService;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belrovia.base.WLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SiteFileFetch extends Thread
{
	private String sUrl;
	private String sPath;
	private String sName;
	private long[] nStartPos;
	private long[] nReadPos;
	private long[] nEndPos;
	private int nSplitter;
	private boolean bFirst = true;
	private boolean bStop = false;
	private File tmpFile;
	private DataOutputStream output;
	private Handler handler;
	private FileSplitterFetch[] fileSplitterFetch;
	
	public SiteFileFetch(Handler handler, String sURL, String sPath, String sName, int nSplitter)
			throws IOException
	{
		this.handler = handler;
		sUrl = sURL;
		this.sPath = sPath;
		this.sName = sName;
		this.nSplitter = nSplitter;
		// Whether the side file exists is all that decides between a fresh split and a resume.
		tmpFile = new File(this.sPath + File.separator + this.sName + ".info");
		if (tmpFile.exists())
		{
			WLog.log("SiteFileFetch:tmpFile exists!");
			bFirst = false;
			read_nPos();
		}
		else
		{
			WLog.log("SiteFileFetch:tmpFile not exists!");
			bFirst = true;
		}
		WLog.log("SiteFileFetch:reset tmpFile!");
		
		WLog.log("SiteFileFetch:sPath:[" + this.sPath + "]");
		WLog.log("SiteFileFetch:sName:[" + this.sName + "]");
		WLog.log("SiteFileFetch:sUrl:[" + sUrl + "]");
	}
	
	@Override
	public void run()
	{
		try
		{
			WLog.log("Download : begin");
			WLog.log("Download : isFirst = " + bFirst);
			WLog.log("SiteFileFetch:sUrl:[" + sUrl + "]");
			int nFileLength = FileSplitterFetch.getFileSize(sUrl);
			WLog.log("SiteFileFetch:FileLength:[" + nFileLength + "]");
			// Both -1 (length unknown) and -2 (HTTP error) from getFileSize end in a fail message.
			if (nFileLength > 0)
			{
				if (bFirst)
				{
					nStartPos = new long[nSplitter];
					nReadPos = new long[nSplitter];
					nEndPos = new long[nSplitter];
					for (int i = 0; i < nStartPos.length; i++)
					{
						// Equal slices, with the remainder going to the last one. For 1000 bytes
						// and 3 splitters the starts are 0, 333 and 666 and the ends are 333, 666
						// and 1000.
						nStartPos[i] = (nFileLength / nStartPos.length) * i;
						nReadPos[i] = nStartPos[i];
					}
					
					for (int i = 0; i < nEndPos.length - 1; i++)
					{
						nEndPos[i] = nStartPos[i + 1];
					}
					nEndPos[nEndPos.length - 1] = nFileLength;
				}
				
				WLog.log("Download : initialize file splitter fetch");
				fileSplitterFetch = new FileSplitterFetch[nStartPos.length];
				for (int i = 0; i < nStartPos.length; i++)
				{
					fileSplitterFetch[i] = new FileSplitterFetch(sUrl,
							sPath + File.separator + sName,
							nStartPos[i], nReadPos[i], nEndPos[i], i);
					WLog.log("Thread " + i + " , nStartPos = " + nStartPos[i] + " , nReadPos = "
							+ nReadPos[i] + ", nEndPos = " + nEndPos[i]);
					fileSplitterFetch[i].start();
				}
				
				// Sent once every splitter thread has been started.
				_startUpdate();
				
				boolean bBreak = false;
				// Ends when every splitter reports bDownOver or siteStop sets bStop; after a stop
				// it does not wait for the splitters to finish.
				while (!bStop)
				{
					write_nPos();
					
					Thread.sleep(500);
					bBreak = true;
					for (int i = 0; i < nStartPos.length; i++)
					{
						if (!fileSplitterFetch[i].bDownOver)
						{
							bBreak = false;
							break;
						}
					}
					
					if (bBreak)
						break;
				}
				
				// Saves the final positions so a later instance can resume from them.
				write_nPos();
				
				// Sums the splitters' live read positions, so after an early stop or a splitter
				// that gave up the total falls short and failure is reported.
				if (getDownLoadLength() >= nFileLength)
				{
					_finishUpdate();
				}
				else
				{
					_failUpdate();
				}
				
				bStop = true;
				WLog.log("Download : end");
			}
			else
			{
				WLog.log("File Length is not known!");
				_failUpdate();
			}
		}
		catch (Exception e)
		{
			// Any exception here, including one from creating a splitter, is reported as a failed
			// download.
			e.printStackTrace();
			WLog.log(e.getMessage());
			WLog.log("Download : begin");
			_failUpdate();
		}
	}
	
	// Saves every splitter's positions to the .info file and reports progress
	private void write_nPos()
	{
		try
		{
			// Layout is the splitter count as an int, then start, read and end positions as longs
			// for each splitter; read_nPos reads back in the same order.
			output = new DataOutputStream(new FileOutputStream(tmpFile));
			output.writeInt(nStartPos.length);
			long readLength = 0;
			for (int i = 0; i < nStartPos.length; i++)
			{
				output.writeLong(fileSplitterFetch[i].nStartPos);
				output.writeLong(fileSplitterFetch[i].nReadPos);
				output.writeLong(fileSplitterFetch[i].nEndPos);
				// Sums bytes done per slice; slices 0-333 read to 100 and 333-666 read to 400 give
				// 100 + 67 = 167.
				readLength += (fileSplitterFetch[i].nReadPos - fileSplitterFetch[i].nStartPos);
			}
			output.close();

			// The last splitter's end equals the total file length.
			long nFileLength = fileSplitterFetch[nStartPos.length-1].nEndPos;
			_refreshUpdate(readLength,nFileLength);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void read_nPos()
	{
		try
		{
			DataInputStream input = new DataInputStream(new FileInputStream(tmpFile));
			int nCount= input.readInt();
			// The saved count replaces nSplitter, so a resumed download keeps its original number
			// of slices.
			nStartPos = new long[nCount];
			nReadPos = new long[nCount];
			nEndPos = new long[nCount];
			
			for (int i = 0; i < nStartPos.length; i++)
			{
				nStartPos[i] = input.readLong();
				nReadPos[i] = input.readLong();
				nEndPos[i] = input.readLong();
			}
			input.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public Long getDownLoadLength()
	{
		long nDownLoadLength = 0;
		for (int i = 0; i < nStartPos.length; i++)
		{
			WLog.log("Splitter ReadPos ["+fileSplitterFetch[i].nReadPos+"]");
			// Each slice contributes its read position minus its start, so the sum counts bytes
			// written, not the furthest offset.
			nDownLoadLength += (fileSplitterFetch[i].nReadPos - fileSplitterFetch[i].nStartPos);
		}
		return nDownLoadLength;
	}
	
	/**
	 * Stops the splitters that run has created; before that, or after it failed, there may be none.
	 */
	public void siteStop()
	{
		bStop = true;
		for (int i = 0; fileSplitterFetch != null && i < fileSplitterFetch.length; i++)
		{
			if (fileSplitterFetch[i] != null)
				fileSplitterFetch[i].splitterStop();
		}
	}
	
	public void deleteFile()
	{
		// Removes only the .info side file; the downloaded file itself stays.
		if(tmpFile != null)
			tmpFile.delete();
	}
	
	/**
	 * The handler gets UpdateService's codes: start, progress (DownloadLength and FileLength),
	 * finished and failed.
	 */
	private void _startUpdate()
	{
		Message msg = new Message();
		msg.what = UpdateService.MSG_DOWNLOAD_START;
		handler.sendMessage(msg);
	}
	
	private void _finishUpdate()
	{
		Message msg = new Message();
		msg.what = UpdateService.MSG_DOWNLOAD_FINISH;
		handler.sendMessage(msg);
	}
	
	private void _failUpdate()
	{
		Message msg = new Message();
		msg.what = UpdateService.MSG_DOWNLOAD_FAIL;
		handler.sendMessage(msg);
	}
	
	/**
	 * Progress message carrying bytes read so far and the total length, both in bytes.
	 */
	private void _refreshUpdate(Long nReadSize, Long nFileSize)
	{
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putLong("DownloadLength", nReadSize);
		bundle.putLong("FileLength", nFileSize);
		msg.setData(bundle);
		msg.what = UpdateService.MSG_DOWNLOAD_UPDATA;
		handler.sendMessage(msg);
	}
}
