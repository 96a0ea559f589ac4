/* Stand-in for the host's BeanManager: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionaryField;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.metadata.ClassDescriptor;
import org.apache.ojb.broker.metadata.DescriptorRepository;
import org.apache.ojb.broker.metadata.FieldDescriptor;
import org.apache.ojb.broker.metadata.fieldaccess.PersistentFieldIntrospectorImpl;
import org.apache.ojb.broker.query.Criteria;

/**
 * Manages the beans of one district (one database), named by its {@link PersistenceKey}.
 */
public class BeanManager {
    /**
     * Names a district's database; brokers and beans with equal keys share the same data.
     */
    public static class PersistenceKey implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String m_deploymentId;

        /**
         * Creates the key of a deployment.
         *
         * @param deploymentId String
         */
        public PersistenceKey(String deploymentId) {
            m_deploymentId = deploymentId;
        }

        /**
         * Returns the deployment ID.
         *
         * @return String
         */
        public String getDeploymentId() {
            return m_deploymentId;
        }

        /**
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof PersistenceKey && String.valueOf(m_deploymentId)
                    .equals(String.valueOf(((PersistenceKey) obj).m_deploymentId));
        }

        /**
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return String.valueOf(m_deploymentId).hashCode();
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "PersistenceKey[" + m_deploymentId + "]";
        }
    }

    /**
     * Translates core bean classes to the classes instantiated for them (replaced by reflection
     * in the cust program, hence not final).
     */
    private static CoreClassTranslator s_coreClassTranslator = new CoreClassTranslator();

    private final PersistenceKey m_persistenceKey;

    /**
     * Creates the manager of a district.
     *
     * @param persistenceKey PersistenceKey
     */
    public BeanManager(PersistenceKey persistenceKey) {
        m_persistenceKey = persistenceKey;
    }

    /**
     * Returns the class instantiated for a bean class, as the current class translator says.
     *
     * @param beanClass Class
     * @return Class
     */
    static Class getConcreteType(Class beanClass) {
        return s_coreClassTranslator.getConcreteType(beanClass);
    }

    /**
     * Returns the district's key.
     *
     * @return PersistenceKey
     */
    public PersistenceKey getPersistenceKey() {
        return m_persistenceKey;
    }

    /**
     * Borrows a persistence broker. The stand-in's broker answers only
     * <code>getClassDescriptor(Class)</code>, describing the fields of the class's table from
     * the data dictionary.
     *
     * @return PersistenceBroker
     */
    protected PersistenceBroker borrowBroker() {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getClassDescriptor") && args.length == 1) {
                    // OJB warns about a missing OJB.properties when its Criteria class is loaded
                    // after its metadata classes; load it first
                    new Criteria();
                    ClassDescriptor descriptor = new ClassDescriptor(new DescriptorRepository());
                    descriptor.setClassOfObject((Class) args[0]);
                    int id = 1;
                    for (DataDictionaryField field : DataDictionary.getTableFields((Class) args[0])) {
                        FieldDescriptor fieldDescriptor = new FieldDescriptor(descriptor, id++);
                        fieldDescriptor.setColumnName(field.getDatabaseName());
                        fieldDescriptor.setPersistentField(
                                new PersistentFieldIntrospectorImpl((Class) args[0], field.getJavaName()));
                        descriptor.addFieldDescriptor(fieldDescriptor);
                    }
                    return descriptor;
                }
                if (method.getName().equals("toString")) {
                    return "PersistenceBroker[" + m_persistenceKey + "]";
                }
                throw new UnsupportedOperationException(method.getName());
            }
        };
        return (PersistenceBroker) Proxy.newProxyInstance(PersistenceBroker.class.getClassLoader(),
                new Class[] {PersistenceBroker.class}, handler);
    }

    /**
     * Returns a broker borrowed by {@link #borrowBroker()}.
     *
     * @param broker PersistenceBroker
     */
    protected void returnBroker(PersistenceBroker broker) {
        // nothing is pooled
    }
}
