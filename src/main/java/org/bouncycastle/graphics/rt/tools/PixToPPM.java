/*
 * Converts the .pix files written by the renderer tool into binary PPM (P6) images. It reads the
 * two text header lines and checks that the image kind is RGB. It then writes a P6 header with the
 * width, the height and a maximum sample value of 255. Every remaining input byte is copied
 * unchanged, so the pixel data must already be three bytes per pixel, row by row. Input comes from
 * the file named by the first argument or from standard input, and output goes to the matching
 * .ppm name, or out.ppm.
 */
package org.bouncycastle.graphics.rt.tools;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

public class PixToPPM
{
    /**
     * Reads one header line byte by byte and drops carriage returns, so CRLF and LF endings both
     * work. The newline is consumed but not kept. At end of input it returns whatever was
     * collected, possibly an empty string, which then fails the RGB check.
     */
    private static String readLine(
        InputStream     in)
        throws IOException
    {
        StringBuffer    sBuf = new StringBuffer();
        int             ch;
        
        while ((ch = in.read()) != '\n' && ch >= 0)
        {
            if (ch == '\r')
            {
                continue;
            }
            
            sBuf.append((char)ch);
        }
        
        return sBuf.toString();
    }
    
    public static void main(
        String[]    args)
        throws IOException
    {
        InputStream     in;
        int             argPos = 0;        
        String          fileName = "out.ppm";
        
        if (argPos != args.length)
        {
            try
            {
                in = new FileInputStream(args[argPos]);
                
                // The output name swaps the last ".pix" for ".ppm", e.g. "image.pix" gives
                // "image.ppm"; a name without ".pix" just gains ".ppm".
                int     ext = args[argPos].lastIndexOf(".pix");

                fileName = (ext < 0 ? args[argPos] : args[argPos].substring(0, ext)) + ".ppm";
            }
            catch (FileNotFoundException e)
            {
                System.err.println("can't open file " + args[argPos]);
                System.exit(1);
                return;
            }
        }
        else
        {
            in = System.in;
        }
        
        FileOutputStream        out = new FileOutputStream(fileName);
        BufferedWriter          bw = new BufferedWriter(new OutputStreamWriter(out));
        String                  kind = readLine(in);
        String                  imageSpec = readLine(in);
        
        if (kind.equals("RGB"))
        {
            // The spec line is "width height depth ...", e.g. "640 480 8 8 8" gives w 640 and h
            // 480; only the first three tokens are parsed.
            StringTokenizer     sTok = new StringTokenizer(imageSpec, " ");
            int                 w = Integer.parseInt(sTok.nextToken());
            int                 h = Integer.parseInt(sTok.nextToken());
            int                 depth = Integer.parseInt(sTok.nextToken());
            
            bw.write("P6", 0, 2);
            bw.newLine();
            
            String s = w + " " + h;

            bw.write(s, 0, s.length());
            bw.newLine();
            
            bw.write("255", 0, 3);
            bw.newLine();

            // The header is buffered but the pixels are written to the raw stream, so flushing
            // first keeps the header in front.
            bw.flush();
            
            byte[]      inBuf = new byte[w * 3];
            
            int len;
            
            // Each read may return fewer bytes than one row, and only len bytes are copied, so
            // short reads are handled.
            while ((len = in.read(inBuf, 0, inBuf.length)) >= 0)
            {
                out.write(inBuf, 0, len);
            }
            
            out.close();
        }
        else
        {
            throw new IOException("Unknown image type");
        }
    }
}
