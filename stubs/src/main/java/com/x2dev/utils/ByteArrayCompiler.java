/* Stand-in for the host's com.x2dev.utils.ByteArrayCompiler: only the members the cust program calls. */
package com.x2dev.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles Java source in memory with the JDK's compiler ({@link ToolProvider#getSystemJavaCompiler()}).
 */
public class ByteArrayCompiler
{
    /**
     * Compiles one Java source file and returns its classes (the top-level class and any nested or
     * local classes) as the bytes of a jar, which {@link ByteArrayClassLoader} loads.
     *
     * @param source the source text, in the platform's default charset
     * @param classpath the class path to compile against (the JVM's class path when null)
     * @param tempFolder where the host keeps its working files; the stand-in compiles in memory
     *        and does not use it
     * @return the bytes of a jar of the compiled class files
     * @throws CompilationException if the source does not compile (its compiler output holds the
     *         messages), or no compiler is available
     */
    public static byte[] compile(byte[] source, String classpath, File tempFolder) throws CompilationException
    {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null)
        {
            throw new CompilationException("No Java compiler is available; a JDK is needed.", "");
        }

        final String text = new String(source, Charset.defaultCharset());
        JavaFileObject sourceFile = new SimpleJavaFileObject(URI.create("string:///GeneratedSource.java"),
                JavaFileObject.Kind.SOURCE)
        {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors)
            {
                return text;
            }

            @Override
            public boolean isNameCompatible(String simpleName, JavaFileObject.Kind kind)
            {
                // the file name does not matter: the source may hold any public class
                return kind == JavaFileObject.Kind.SOURCE;
            }
        };

        final Map<String, ByteArrayOutputStream> classes = new LinkedHashMap<>();
        StandardJavaFileManager standardManager = compiler.getStandardFileManager(null, null, null);
        JavaFileManager memoryManager = new ForwardingJavaFileManager<JavaFileManager>(standardManager)
        {
            @Override
            public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location,
                                                       final String className,
                                                       JavaFileObject.Kind kind,
                                                       FileObject sibling)
            {
                return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension),
                        kind)
                {
                    @Override
                    public OutputStream openOutputStream()
                    {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        classes.put(className, out);
                        return out;
                    }
                };
            }
        };

        List<String> options = new ArrayList<>();
        options.add("-proc:none");
        if (classpath != null)
        {
            options.add("-classpath");
            options.add(classpath);
        }

        StringWriter output = new StringWriter();
        boolean success;
        try
        {
            success = compiler.getTask(output, memoryManager, null, options, null,
                    Collections.singletonList(sourceFile)).call().booleanValue();
        }
        finally
        {
            try
            {
                memoryManager.close();
            }
            catch (IOException e)
            {
                // nothing was written to disk
            }
        }
        if (!success)
        {
            throw new CompilationException("The Java source did not compile:\n" + output, output.toString());
        }

        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream jarOut = new JarOutputStream(jar))
        {
            for (Map.Entry<String, ByteArrayOutputStream> entry : classes.entrySet())
            {
                jarOut.putNextEntry(new JarEntry(entry.getKey().replace('.', '/') + ".class"));
                entry.getValue().writeTo(jarOut);
                jarOut.closeEntry();
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return jar.toByteArray();
    }
}
