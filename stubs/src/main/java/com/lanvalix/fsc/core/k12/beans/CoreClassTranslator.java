/* Stand-in for the host's CoreClassTranslator: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

/**
 * Translates a core bean class into the concrete class the host instantiates for it: a core
 * class <code>com.lanvalix.fsc.core.k12.beans.X</code> becomes
 * <code>com.x2dev.sis.model.beans.SisX</code> where that class exists and extends it.
 */
public class CoreClassTranslator {

    /**
     * Creates a translator.
     */
    public CoreClassTranslator() {
        super();
    }

    /**
     * Returns the concrete class for a core class (the class itself when it has no SIS subclass).
     *
     * @param coreClass Class
     * @return Class
     */
    public Class getConcreteType(Class coreClass) {
        if (coreClass.getName().equals(X2BaseBean.class.getPackage().getName() + "." + coreClass.getSimpleName())) {
            try {
                Class sisClass = Class.forName("com.x2dev.sis.model.beans.Sis" + coreClass.getSimpleName(), false,
                        coreClass.getClassLoader());
                if (coreClass.isAssignableFrom(sisClass)) {
                    return sisClass;
                }
            } catch (ClassNotFoundException e) {
                // no SIS class: the core class is concrete
            }
        }
        return coreClass;
    }
}
