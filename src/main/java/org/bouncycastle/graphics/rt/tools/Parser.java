/*
 * Renders a scene description to a raw image file. The scene is read from the file named by the
 * first argument, or from standard input, and the first object it yields must be the renderer. The
 * output file opens with two text lines, "RGB" and "width height 8 8 8", and the renderer then
 * writes RGB output straight into the same stream. The output file is out.pix when reading
 * standard input.
 */
package org.bouncycastle.graphics.rt.tools;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.bouncycastle.graphics.rt.Renderer;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;

public class Parser
{
    public static void main(
        String[]    args)
    {
        RMLReader           rml;
        int                 argPos = 0;        
        String              fileName = "out.pix";
        
        if (argPos != args.length)
        {
            try
            {
                rml = new RMLReader(new FileReader(args[argPos]));
                
                // The output name swaps the last ".rml" for ".pix", e.g. "scene.rml" gives
                // "scene.pix"; a name without ".rml" just gains ".pix".
                int     ext = args[argPos].lastIndexOf(".rml");

                fileName = (ext < 0 ? args[argPos] : args[argPos].substring(0, ext)) + ".pix";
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
            rml = new RMLReader(new InputStreamReader(System.in));
        }
        
        try
        {
            // The cast needs the first top-level tag to be a Scene, since that is the tag from
            // which readObject returns a Renderer.
            Renderer        renderer = (Renderer)rml.readObject();
            
            renderer.setClamp(true);
            
            FileOutputStream        out = new FileOutputStream(fileName);
            BufferedWriter          bw = new BufferedWriter(new OutputStreamWriter(out));
            
            bw.write("RGB", 0, 3);
            bw.newLine();

            String  s = renderer.getImageWidth() + " " + renderer.getImageHeight() + " 8 8 8";

            bw.write(s, 0, s.length());
            bw.newLine();
            // The header goes through a buffered writer while doRender writes to the underlying
            // stream, so this flush is what puts the header ahead of the pixel bytes.
            bw.flush();

            System.out.println("Rendering...");

            renderer.doRender(Renderer.RGB, out);
        }
        catch (IOException e)
        {
            System.err.println("IOException: " + e.getMessage());
            System.exit(1);
            return;
        }

        System.exit(0);
    }
}
