package com.bradalia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Special tail-formatted InputStream for reading a text file, starting with the last line.
 * 
 */
public class ReverseLineInputStream extends InputStream
{
    /**
     * -1 in these fields means the start of the file has been passed and read() returns -1.
     */
    long currentLineStart = -1;
    long currentLineEnd = -1;
    long currentPos = -1;
    long lastPosInFile = -1;
    RandomAccessFile in;

    public ReverseLineInputStream(File file) throws FileNotFoundException
    {
        in = new RandomAccessFile(file, "r");
        currentLineStart = file.length();
        currentLineEnd = file.length();
        lastPosInFile = file.length() - 1;
        // Starts at the end of the file, so the first read() calls findPrevLine().
        currentPos = currentLineEnd;
    }

    public void findPrevLine() throws IOException
    {
        currentLineEnd = currentLineStart;

        // There are no more lines, since we are at the beginning of the file
        // and no lines.
        if (currentLineEnd == 0) {
            currentLineEnd = -1;
            currentLineStart = -1;
            currentPos = -1;
            return;
        }

        // Each line is returned with its trailing '\n', and the byte just before currentLineStart
        // is skipped as the previous line's newline. For "ab\ncd\n", the first call yields bytes
        // 3–5 "cd\n", the next yields 0–2 "ab\n", then the stream ends.
        long filePointer = currentLineStart - 1;

        while ( true) {
            filePointer--;

            // we are at start of file so this is the first line in the file.
            if (filePointer < 0) 
            {
                break;
            }
            
            in.seek(filePointer);
            // A newline in the last byte of the file is not treated as a line boundary.
            if ((in.readByte() == 0xA) && (filePointer != lastPosInFile)) {
                break;
            }
        }

        currentLineStart = filePointer + 1;
        currentPos = currentLineStart;
    }

    public int read() throws IOException
    {
        if (currentPos < currentLineEnd) {
            in.seek(currentPos++);
            return in.readByte() & 0xFF;
            
        } else if (currentPos < 0) {
            return -1;
            
        } else {
            findPrevLine();
            return read();
        }
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
