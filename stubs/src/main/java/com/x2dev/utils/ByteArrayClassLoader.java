/* Stand-in for the host's com.x2dev.utils.ByteArrayClassLoader: only the members the cust program calls. */
package com.x2dev.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Loads the classes held in the jar bytes made by {@link ByteArrayCompiler}; every other class comes
 * from the parent class loader.
 */
public class ByteArrayClassLoader extends ClassLoader
{
    private final Map<String, byte[]> m_classBytes = new HashMap<>();

    /**
     * Creates a class loader for the classes in <code>jarBytes</code>.
     *
     * @param parent the class loader of every other class
     * @param jarBytes the bytes of a jar of class files, as {@link ByteArrayCompiler#compile} returns
     * @param tempFolder where the host keeps its working files; the stand-in works in memory and does
     *        not use it
     * @param deploymentId the host deployment the classes belong to; the stand-in has one deployment
     *        and does not use it
     * @param jarPluginPath a plugin jar to load classes from as well; the program always passes null,
     *        the only value the stand-in supports
     * @throws UnsupportedOperationException if <code>jarPluginPath</code> is not null
     * @throws IllegalArgumentException if <code>jarBytes</code> is not a readable jar
     */
    public ByteArrayClassLoader(ClassLoader parent,
                                byte[] jarBytes,
                                File tempFolder,
                                String deploymentId,
                                String jarPluginPath)
    {
        super(parent);
        if (jarPluginPath != null)
        {
            throw new UnsupportedOperationException("The stand-in loads no plugin jar (" + jarPluginPath + ")");
        }
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jarBytes)))
        {
            JarEntry entry;
            while ((entry = in.getNextJarEntry()) != null)
            {
                String name = entry.getName();
                if (name.endsWith(".class"))
                {
                    m_classBytes.put(name.substring(0, name.length() - ".class".length()).replace('/', '.'),
                            in.readAllBytes());
                }
            }
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("The class bytes are not a readable jar", e);
        }
    }

    /**
     * Defines a class held in the jar bytes.
     *
     * @see java.lang.ClassLoader#findClass(java.lang.String)
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
        byte[] bytes = m_classBytes.get(name);
        if (bytes == null)
        {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
