package org.bouncycastle.graphics.rt.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Utility methods for image loading
 */
public class ImageUtil
{
    final static byte LF = (byte)0x0a;
    final static byte CR = (byte)0x0d;
    
    /**
     * Reads one line and accepts LF, CR or CRLF as its end; the terminator is never part of the
     * result. End of stream also ends the line, so an empty string can mean either a blank line or
     * no more input.
     */
    private static String readLine(BufferedInputStream is)
        throws IOException
    {
        String  line = new String();
        // read until end of line or end of stream.
        int b;
        do
        {
            b = is.read();
            if (b != LF && b != CR && b != -1)
            {
                line = line + (char)b;
            }
            if (b == CR)
            {
                // After a CR, peek one byte: if it is the LF of a CRLF pair it is consumed,
                // otherwise reset pushes it back for the next read and the CR ends the line.
                is.mark(1);
                b = is.read();
                if (b != LF)
                {
                    is.reset();
                    b = CR;
                }
            }
        }
        while ((b != LF) && (b != CR) && (b != -1));
        return line;
    }

    /**
     * loads the image from <i>name</i>.
     * If the file ends with ".pix" it loads a pix file, otherwise
     * the default toolkit is used.
     */
    public static Image loadImage(String name)
            throws IOException
    {
        Image           result = null;

        if (name == null)
        {
          throw new IllegalArgumentException("No image name specified in loadImage.");
        }

        Toolkit     tk = Toolkit.getDefaultToolkit();

        if (name.endsWith(".pix"))
        {
            BufferedInputStream     is = new BufferedInputStream(new FileInputStream(name));
            try
            {
                String                  type = readLine(is);
                String                  size = readLine(is);

                // The second line must hold three integers separated by single spaces: width,
                // height and max. A missing token throws NoSuchElementException.
                if (type.equals("RGB"))
                {
                    StringTokenizer     tok = new StringTokenizer(size, " ");
                    int                 w = Integer.parseInt(tok.nextToken());
                    int                 h = Integer.parseInt(tok.nextToken());
                    int                 max = Integer.parseInt(tok.nextToken());
                    int[]               data = new int[w * h];
    
                    for (int i = 0; i != data.length; i++)
                    {
                        int             pix;
    
                        // Each pixel is three bytes, R then G then B, packed as opaque ARGB. For
                        // example, 0x12 0x34 0x56 gives 0xFF123456. The value of max does not
                        // affect this.
                        pix = (255 << 24) |
                              (is.read() << 16) |
                              (is.read() << 8) |
                              (is.read());
    
                        data[i] = pix;
                    }
            
                    // The row stride equals the width because the pixels are stored row by row
                    // with no padding.
                    result = tk.createImage(new MemoryImageSource(w, h, data, 0, w));
                }
                else
                {
                    throw new IOException("Unknown image type");
                }
            }
            finally
            {
                is.close();
            }
        }
        else
        {
            result = tk.getImage(name);
        }
        
        return result;
    }
}
