/*
 * Reads a small XML-like scene language and builds renderer objects from it. readNext is the
 * tokenizer: each call returns one token code and leaves the tag name or text in a shared buffer
 * (toString) and a begin tag's attributes in parameters(), both replaced by the next call.
 * readObject drives it. A Scene tag creates the renderer by reflection, and each begin or empty
 * tag inside the Scene becomes an object through a static getInstance on a class named like the
 * tag. The closing Scene tag hands the collected objects, camera and background to the renderer.
 */
package org.bouncycastle.graphics.rt.tools.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.bouncycastle.graphics.rt.Background;
import org.bouncycastle.graphics.rt.Light;
import org.bouncycastle.graphics.rt.LightIterator;
import org.bouncycastle.graphics.rt.Partitionable;
import org.bouncycastle.graphics.rt.Renderable;
import org.bouncycastle.graphics.rt.Renderer;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.Traceable;
import org.bouncycastle.graphics.rt.TraceableIterator;
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.Viewer;
import org.bouncycastle.graphics.rt.World;
import org.bouncycastle.graphics.rt.objects.Aggregate;
import org.bouncycastle.graphics.rt.objects.BvTree;
import org.bouncycastle.graphics.rt.util.ParametersMap;
import org.bouncycastle.graphics.rt.viewers.Camera;

public class RMLReader
    extends BufferedReader
{
    //
    // manifest constants for tokens
    //
    public static int       EOF = -1;
    public static int       PROCESSING_INSTRUCTION = 0;
    public static int       DOC_TYPE = 1;
    public static int       CDATA_SECTION = 2;
    public static int       COMMENT = 3;
    public static int       BEGIN_TAG = 4;
    public static int       END_TAG = 5;
    public static int       EMPTY_TAG = 6;
    public static int       PCDATA = 7;

    /**
     * Current token text: a begin or empty tag's name without its attributes, an end tag's name
     * without the '/', or decoded text for PCDATA.
     */
    private StringBuffer    buf = new StringBuffer(4096);
    /**
     * Attributes of the last begin or empty tag; an end tag or text leaves the previous values in
     * place.
     */
    private ParametersMap   parameters = new ParametersMap();
    private StringBuffer    specialBuf = new StringBuffer();
    /**
     * Starts at 1 and advances only for newlines met in text between tags, not for ones inside a
     * tag.
     */
    private int             lineCount = 1;
    private int             token = EOF;

    /**
     * Set when a text token stopped by consuming the '<' of the next tag, so the next readNext
     * goes straight to readTag.
     */
    private boolean         haveLessThan = false;

    private static HashMap  special = new HashMap();

    private Renderer        renderer = null;
    private Shader          currentShader = null;
    private Transform       currentTransform = new Transform();

    /**
     * Prefixes tried in order when mapping a tag name to a class. The empty first entry tries the
     * name as written, so a fully qualified name also works, and the first class found wins.
     */
    private String[]        objectPath = { "", "org.bouncycastle.graphics.rt.objects", "org.bouncycastle.graphics.rt.models", 
                                        "org.bouncycastle.graphics.rt.shaders.ct", "org.bouncycastle.graphics.rt.viewers",
                                        "org.bouncycastle.graphics.rt.util", "org.bouncycastle.graphics.rt",
                                        "org.bouncycastle.graphics.rt.renderers"};
    
    private Class[]         standardParameters = { RMLReader.class };
    private Class[]         shaderParameters = { World.class, RMLReader.class };
    
    private Object[]        standardArgs = new Object[1];
    private Object[]        shaderArgs = new Object[2];
        
    /**
     * getInstance methods cached by tag name, so the package search runs once per name for this
     * reader.
     */
    private HashMap         initialisers = new HashMap();    
    /**
     * Keyed by name; the Scene's camera and background attributes choose which entry the renderer
     * gets.
     */
    private HashMap         viewers = new HashMap();
    private HashMap         backgrounds = new HashMap();
    
    String                  cameraName = null;
    String                  backgroundName = null;

    static
    {
        special.put("amp", String.valueOf('&'));
        special.put("gt", String.valueOf('>'));
        special.put("lt", String.valueOf('<'));
        special.put("quot", String.valueOf('"'));
        special.put("apos", String.valueOf('\''));
    }

    public RMLReader(
        Reader  reader)
    {
        super(reader);
    }

    /**
     * Reads the rest of a tag after its '<' was consumed and returns its token code. A leading '/'
     * or '?' marks an end tag or processing instruction and is not kept. A trailing '/' marks an
     * empty tag. A body starting "!D" is a doctype, "![" a CDATA section, and any other "!" a
     * comment. The tag runs to the first '>'.
     */
    private int readTag()
        throws IOException
    {
        int     c;
        int     tag = BEGIN_TAG;

        //
        // read tag
        //
        if ((c = read()) == '/')
        {
            tag = END_TAG;
        }
        else if (c == '?')
        {
            tag = PROCESSING_INSTRUCTION;
        }
        else
        {
            buf.append((char)c);
        }

        if (c < 0)
        {
            return EOF;
        }

        while (((c = read()) != '>') && (c > 0))
        {
            buf.append((char)c);
        }

        if (c < 0)
        {
            return EOF;
        }

        if (buf.charAt(buf.length() - 1) == '/')
        {
            buf.setLength(buf.length() - 1);

            tag = EMPTY_TAG;
        }
        else if (tag == PROCESSING_INSTRUCTION)
        {
            // Drops the '?' before the closing '>' of "<?...?>".
            buf.setLength(buf.length() - 1);
        }
        else if (buf.charAt(0) == '!')
        {
            if (buf.charAt(1) == 'D')
            {
                tag = DOC_TYPE;
            }
            else if (buf.charAt(1) == '[')
            {
                tag = CDATA_SECTION;
            }
            else
            {
                tag = COMMENT;
            }
        }
        
        haveLessThan = false;
        
        // For example, the body Sphere radius="2" name="s1" gives tagEnd 6 and the parameters
        // radius -> 2 and name -> s1.
        if (tag == BEGIN_TAG || tag == EMPTY_TAG)
        {
            int     bufPos = 0;
            int     bufLen = buf.length();

            parameters.clear();
            
            while (bufPos < bufLen && !(Character.isWhitespace(buf.charAt(bufPos))))
            {
                bufPos++;
            }
            
            int n = bufPos;
            int tagEnd = bufPos;

            while (bufPos < bufLen)
            {
                while (bufPos < bufLen && buf.charAt(bufPos) != '=')
                {
                    bufPos++;
                }

                // No '=' is left and bufPos is at the end, so continue falls out of the loop and
                // trailing text is ignored.
                if (bufPos >= bufLen)
                {
                    continue;
                }

                // The name runs from after the previous value's closing quote, or after the tag
                // name, up to the '='.
                String tempName = buf.substring(n, bufPos).trim();
                
                while ((bufPos < bufLen) && (buf.charAt(bufPos) != '"'))
                {
                    bufPos++;
                }
                
                n = ++bufPos;

                while ((bufPos < bufLen) && (buf.charAt(bufPos) != '"'))
                {
                    bufPos++;
                }
                
                // Only double-quoted values are taken, without entity decoding; a value missing
                // its closing quote is dropped and ends the scan.
                if (bufPos >= bufLen)
                {
                    continue;
                }

                String tempValue = buf.substring(n, bufPos);

                //
                // store the attribute
                //
                parameters.put(tempName, tempValue);

                n = ++bufPos;
            }
            
            // leave only the tag name in the buffer
            buf.setLength(tagEnd);
            
            return tag;
        }

        return tag;
    }

    /**
     * Returns either a run of text up to the next '<' or the tag after it. Newlines are counted
     * and, like carriage returns, left out of the text. When text was found, the '<' is already
     * consumed, so the tag is deferred to the next call through haveLessThan. Text cut off by end
     * of input is discarded and EOF is returned.
     */
    public int readNext()
        throws IOException
    {
        int     c;

        buf.setLength(0);

        //
        // get pcdata
        //
        if (haveLessThan)
        {
            token = readTag();
            return token;
        }

        while (((c = read()) != '<') && (c > 0))
        {
            if (c == '\n')
            {
                lineCount++;
                continue;
            }
            else if (c == '\r')
            {
                continue;
            }
            else if (c == '&')
            {
                // The entities amp, gt, lt, quot and apos are replaced in text.
                specialBuf.setLength(0);

                //
                // get special
                //
                while (((c = read()) != ';') && (c > 0))
                {
                    specialBuf.append((char)c);
                }

                Object  value = special.get(specialBuf.toString());

                // An entity not in the table is kept as written.
                buf.append(value != null ? value : "&" + specialBuf + ";");
                continue;
            }

            buf.append((char)c);
        }
        
        if (c < 0)
        {
            return EOF;
        }

        // Empty text means '<' came first, so the tag is read in this same call.
        if (buf.length() != 0)
        {
            haveLessThan = true;
            return token = PCDATA;
        }

        token = readTag();

        return token;
    }

    public ParametersMap parameters()
    {
        return parameters;
    }

    public String toString()
    {
        return buf.toString();
    }
    
    public int token()
    {
        return token;
    }

    public int lineCount()
    {
        return lineCount;
    }

    /**
     * Consumes tokens up to the end tag that matches an already-read begin tag with this name.
     * Begin tags of the same name raise the nesting count and their end tags lower it. So for
     * <G><G></G></G>, called after the outer <G>, it returns only after the second </G>. Empty
     * tags and other names leave the count unchanged, and end of input throws.
     */
    public void skipToEndTag(
        String    tag)
        throws IOException
    {
        int     nesting = 1;
        int     nextTag;

        while ((nextTag = readNext()) != EOF)
        {
            if (nextTag == END_TAG)
            {
                if (tag.equals(toString()))
                {
                    if (--nesting == 0)
                    {
                        return;
                    }
                }
            }
            else if (nextTag == BEGIN_TAG)
            {
                if (tag.equals(toString()))
                {
                    nesting++;
                }
            }
        }

        if (nextTag == EOF) 
        {
            throw new IOException("unexpected EOF skipping tag " + tag + " from line " + lineCount);
        }
    }

    /**
     * Must run while parameters() still holds the Scene attributes. It registers a new Camera and
     * Background under the camera and background names, both "default" unless given, so a later
     * Viewer or Background with that name replaces them. It then finds the renderer class,
     * StdRenderer by default, along objectPath and calls its public constructor that takes this
     * reader.
     */
    private Renderer processSceneTag()
        throws IOException
    {
        ParametersMap   parameters = parameters();
        Class           traceClass = null;
        Constructor     constructor;
        
        String  rClass = parameters.getString("renderer", "StdRenderer");

        cameraName = parameters.getString("camera", "default");
        
        viewers.put(cameraName, new Camera());

        backgroundName = parameters.getString("background", "default");

        backgrounds.put(backgroundName, new Background());

        for (int i = 0; traceClass == null && i != objectPath.length; i++)
        {
            try
            {
                if (objectPath[i].equals(""))
                {
                    traceClass = Class.forName(rClass);
                }
                else
                {
                    traceClass = Class.forName(objectPath[i] + "." + rClass);
                }
            }
            catch (ClassNotFoundException e)
            {
                traceClass = null;
            }
        }
        
        if (traceClass == null)
        {
            throw new IOException("Can't find requested renderer " + rClass);
        }

        try
        {
            constructor = traceClass.getConstructor(standardParameters);
        }
        catch (NoSuchMethodException e)
        {
            throw new IOException("Requested renderer object not compatible");
        }
        
        standardArgs[0] = this;
        
        try
        {
            return (Renderer)constructor.newInstance(standardArgs);
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
            throw new IOException("Exception constructing renderer: " + e);
        }
    }

    /**
     * Builds an object from the current tag through a static getInstance on the class named like
     * the tag. The (World, RMLReader) form is preferred over (RMLReader). The world comes from the
     * renderer, so that form needs a Scene tag to have been read first. Failures inside the call
     * are printed and rethrown as an IOException that names the current line.
     */
    private Object processToken()
        throws IOException
    {
        String   name = this.toString();
        Method   m = (Method)initialisers.get(name);

        if (m == null)
        {
            Class   c = null;

            for (int i = 0; c == null && i != objectPath.length; i++)
            {
                try
                {
                    if (objectPath[i].equals(""))
                    {
                        c = Class.forName(name);
                    }
                    else
                    {
                        c = Class.forName(objectPath[i] + "." + name);
                    }
                }
                catch (ClassNotFoundException e)
                {
                    c = null;
                }
            }

            if (c == null)
            {
                throw new IOException("Unknown object " + name + " found on line " + lineCount());
            }

            try
            {
                m = c.getMethod("getInstance", shaderParameters);
            }
            catch (NoSuchMethodException e)
            {
                try
                {
                    m = c.getMethod("getInstance", standardParameters);
                }
                catch (NoSuchMethodException eM)
                {
                    throw new IOException("Incompatible object " + name + " found on line " + lineCount());
                }
            }

            initialisers.put(name, m);
        }

        if (m.getParameterTypes().length == 2)
        {
            shaderArgs[0] = renderer.getWorld();
            shaderArgs[1] = this;
            
            try
            {
                return m.invoke(null, shaderArgs);
            }
            catch (Exception e)
            {
                e.printStackTrace(System.err);
                throw new IOException("line " + lineCount() + ", exception on input: " + e);
            }
        }

        standardArgs[0] = this;
        
        try
        {
            return m.invoke(null, standardArgs);
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
            throw new IOException("line " + lineCount() + ", exception on input: " + e);
        }
    }

    public Transform getTransform()
    {
        return currentTransform;
    }

    public void setTransform(
        Transform   aTrans)
    {
        currentTransform = aTrans;
    }

    /**
     * Skips processing instructions, text, doctypes and comments, then reads one item. A Scene tag
     * yields a complete Renderer, and any other begin or empty tag yields whatever its getInstance
     * returns. An end tag or end of input yields null. A CDATA section yields its raw tag text,
     * e.g. "![CDATA[abc]]" for <![CDATA[abc]]>.
     */
    public Object readObject()
        throws IOException
    {
        int     nextTag;

        //
        // skip to next good object tag
        //
        while ((nextTag = readNext()) != EOF && (nextTag == PROCESSING_INSTRUCTION
            || nextTag == PCDATA || nextTag == DOC_TYPE || nextTag == COMMENT))
        {
        }

        if (nextTag == BEGIN_TAG)
        {
            String    tagName = this.toString();

            if (!tagName.equals("Scene"))
            {
                return processToken();
            }

            Aggregate   renderables = new Aggregate();

            renderer = processSceneTag();

            while ((nextTag = readNext()) != EOF)
            {
                tagName = this.toString();

                // Partitionable traceables go into one BvTree, built only if there is at least
                // one. Other traceables and all lights stay in a flat Aggregate that also holds
                // the tree. End tags of other names inside the Scene are ignored.
                if (nextTag == END_TAG && tagName.equals("Scene"))
                {
                    TraceableIterator   rIt = renderables.traceables();
                    Aggregate           noBounds = new Aggregate();
                    Aggregate           bounds = new Aggregate();

                    while (rIt.hasNext())
                    {
                        Traceable        r = rIt.next();

                        if (r instanceof Partitionable)
                        {
                            bounds.add(r);
                        }
                        else
                        {
                            noBounds.add(r);
                        }
                    }

                    rIt.dispose();

                    LightIterator       lIt = renderables.lights();

                    while (lIt.hasNext())
                    {
                        noBounds.add(lIt.next());
                    }

                    if (bounds.objectCount() > 0)
                    {
                        noBounds.add(new BvTree(bounds));
                    }

                    renderer.setObjects(noBounds);
                    renderer.setViewer((Viewer)viewers.get(cameraName));
                    renderer.setBackground((Background)backgrounds.get(backgroundName));

                    return renderer;
                }
                else if (nextTag == BEGIN_TAG || nextTag == EMPTY_TAG)
                {
                    // Tags left unread by a getInstance call arrive here as further scene members.
                    // The order of the tests picks the add overload when an object matches several
                    // types. Viewers and backgrounds are stored by name, and only the one named by
                    // the Scene reaches the renderer.
                    Object      o = processToken();

                    if (o instanceof Shader)
                    {
                        renderables.add((Shader)o);
                    }
                    else if (o instanceof Aggregate)
                    {
                        renderables.add((Aggregate)o);
                    }
                    else if (o instanceof Renderable)
                    {
                        renderables.add((Renderable)o);
                    }
                    else if (o instanceof Light) 
                    {
                        renderables.add((Light)o);
                    }
                    else if (o instanceof Viewer)
                    {
                        Viewer  v = (Viewer)o;
                        
                        viewers.put(v.getName(), v);
                    }
                    else
                    {
                        Background  b = (Background)o;
                        
                        backgrounds.put(b.getName(), b);
                    }
                }
            }

            throw new IOException("unexpected EOF inside Scene at line " + lineCount);
        }
        else if (nextTag == EMPTY_TAG)
        {
            return processToken();
        }
        else if (nextTag == END_TAG || nextTag == EOF)
        {
            return null;
        }

        return this.toString();
    }
}
