/* Stand-in for the host's BeanPaths: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans.path;

import com.lanvalix.fsc.core.k12.beans.Person;

/**
 * The root table paths of the bean classes, with their columns by name.
 */
public class BeanPaths {
    /**
     * The PERSON table.
     */
    public static final PersonTable PERSON = new PersonTable();

    /**
     * The root path of the PERSON table.
     */
    public static class PersonTable extends BeanTablePath<Person, PersonTable, Person> {
        private static final long serialVersionUID = 1L;

        PersonTable() {
            super(Person.class, null, "", Person.class);
        }

        /**
         * The first name column.
         *
         * @return BeanColumnPath
         */
        public BeanColumnPath<Person, PersonTable, String> firstName() {
            return (BeanColumnPath<Person, PersonTable, String>) getColumn("firstName");
        }

        /**
         * The last name column.
         *
         * @return BeanColumnPath
         */
        public BeanColumnPath<Person, PersonTable, String> lastName() {
            return (BeanColumnPath<Person, PersonTable, String>) getColumn("lastName");
        }
    }
}
