package com.belrovia.UpdateService;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes into one file from a given position on. Each FileSplitterFetch has its own FileAccess,
 * so several threads write their own ranges of the same file at once.
 */
public class FileAccess
{
	private RandomAccessFile oSavedFile;
	
	public FileAccess(String sName, long nPos) throws IOException
	{
		oSavedFile = new RandomAccessFile(sName, "rw");
		oSavedFile.seek(nPos);
	}
	
	public int write(byte[] b, int nStart, int nLen) throws IOException
	{
		oSavedFile.write(b, nStart, nLen);
		return nLen;
	}
}
