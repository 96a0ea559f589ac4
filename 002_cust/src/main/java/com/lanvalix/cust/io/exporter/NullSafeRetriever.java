/*
 * Generates a subclass of a bean type from a source template, compiles and loads it at runtime,
 * and wraps existing beans in it. The static initializer runs before either convert method can be
 * used. It replaces BeanManager's private class translator with one that strips the generated
 * layer, so wrapped beans still resolve to their real types. Generated classes are cached per bean
 * type in a static map, so each type is compiled once while this class stays loaded.
 */
package com.lanvalix.cust.io.exporter;

import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.CoreClassTranslator;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.x2dev.utils.ByteArrayClassLoader;
import com.x2dev.utils.ByteArrayCompiler;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Seed the system with null safe classes.
 */
public class NullSafeRetriever {
    static {
        // Install a translator that maps generated NullSafe subclasses back to their bean types.
        try {
            // Reaches the private static field by reflection. Any failure here aborts class
            // initialization with a RuntimeException, and the converters cannot then be used.
            Field coreField = BeanManager.class.getDeclaredField("s_coreClassTranslator");
            coreField.setAccessible(true);
            CoreClassTranslator old = (CoreClassTranslator)coreField.get(null);

            coreField.set(null, new NullSafeCoreClassTranslator(old));
        }
        catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Climbs the superclass chain past every class whose simple name starts with NullSafe, then
     * asks the translator it replaced. For example, NullSafeStudent resolves as Student.
     */
    static class NullSafeCoreClassTranslator extends CoreClassTranslator {
        CoreClassTranslator m_delegate;

        public NullSafeCoreClassTranslator(CoreClassTranslator delegate) {
            m_delegate = delegate;
        }

        @SuppressWarnings("rawtypes")
        @Override
        public Class getConcreteType(Class coreClass) {
            while (coreClass.getSimpleName().startsWith("NullSafe")) {
                coreClass = coreClass.getSuperclass();
            }

            return m_delegate.getConcreteType(coreClass);
        }
    }

    /**
     * Maps each original bean type to its generated subclass; the class-based convert fills it.
     */
    static Map<Class<?>, Class<?>> nullSafeClasses = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T> convert(Class<T> beanType, BeanManager.PersistenceKey persistenceKey) {
        try {
            Class<? extends T> returnValue = (Class<? extends T>)nullSafeClasses.get(beanType);

            if (returnValue == null) {
                // For a bean type Student, the generated class is
                // com.x2dev.reports.nullsafe.beans.NullSafeStudent. It is compiled against the
                // application classpath into the temporary folder.
                String oldSimpleName = beanType.getSimpleName();
                String newSimpleName = "NullSafe" + oldSimpleName;
                File tempFolder = AppGlobals.getRootTempTempFolder();
                String packageName = "com.x2dev.reports.nullsafe.beans";
                String javaSource = IOUtils.toString(NullSafeRetriever.class.getResourceAsStream("resources/NullSafeRetrieverTemplate.snippet"));

                // The placeholders receive the new simple name, the superclass's fully qualified
                // name and the package. The loadClass call below depends on that same name and
                // package.
                javaSource = javaSource.replace("%SIMPLE_NEW_CLASS_NAME%", newSimpleName);
                javaSource = javaSource.replace("%LONG_SUPER_CLASS_NAME%", beanType.getName());
                javaSource = javaSource.replace("%PACKAGE_NAME%", packageName);

                byte[] javaSourceBytes = ByteArrayCompiler.compile(javaSource.getBytes(),
                        AppGlobals.getClasspath(),
                        tempFolder);
                ByteArrayClassLoader classLoader = new ByteArrayClassLoader(NullSafeRetriever.class.getClassLoader(),
                        javaSourceBytes,
                        tempFolder,
                        persistenceKey.getDeploymentId(),
                        null);

                returnValue = (Class<? extends T>)classLoader.loadClass(packageName + "." + newSimpleName);
                nullSafeClasses.put(beanType, returnValue);
            }

            return returnValue;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Looks up or builds the generated subclass for the bean's runtime class, then calls its
     * constructor that takes an X2BaseBean, passing the original bean. If that constructor is
     * absent, the reflection error is rethrown as a RuntimeException.
     */
    public static <T> T convert(T bean, BeanManager.PersistenceKey persistenceKey) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> oldType = (Class<T>)bean.getClass();
            Class<? extends T> newType = convert(oldType, persistenceKey);
            @SuppressWarnings("unchecked")
            T returnValue = (T)newType.getConstructor(X2BaseBean.class).newInstance(bean);

            return returnValue;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
