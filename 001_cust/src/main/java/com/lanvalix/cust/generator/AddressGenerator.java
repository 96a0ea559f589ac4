/*
 * Produces up to a fixed number of SisAddress beans whose first address line is a random street
 * address, as an iterator. Each next call builds a line from a house number, an optional leading
 * direction, a street name, an optional street type and an optional trailing direction, joins them
 * with merge, and counts the bean toward the limit. All random choices come from one seeded
 * Random, so two generators built with the same seed give the same sequence of lines.
 */
package com.lanvalix.cust.generator;

import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.x2dev.sis.model.beans.SisAddress;

import java.util.Iterator;
import java.util.Random;

/**
 * Iterator of randomly generated addresses for test purposes.
 *
 */
public class AddressGenerator implements Iterator<SisAddress> {
    /**
     * Number of addresses hasNext allows; zero or a negative value makes the iterator empty from
     * the start.
     */
    protected int m_limit;
    /**
     * Count of addresses produced so far, compared with m_limit by hasNext.
     */
    protected int m_ctr = 0;
    protected BeanManager.PersistenceKey m_persistenceKey;
    private Random random;

    /**
     * Instantiates a new address generator.
     *
     * @param limit int
     * @param persistenceKey PersistenceKey
     */
    public AddressGenerator(int limit, BeanManager.PersistenceKey persistenceKey) {
        // Seed 0 makes every generator built this way produce the same addresses in the same
        // order.
        this(limit, 0, persistenceKey);
    }

    /**
     * Instantiates a new address generator.
     *
     * @param limit int
     * @param randomSeed long
     * @param persistenceKey PersistenceKey
     */
    public AddressGenerator(int limit, long randomSeed, BeanManager.PersistenceKey persistenceKey) {
        m_limit = limit;
        m_persistenceKey = persistenceKey;
        random = new Random(randomSeed);
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        return m_ctr < m_limit;
    }

    /**
     * @see java.util.Iterator#next()
     */
    @Override
    public SisAddress next() {
        SisAddress returnValue = (SisAddress) X2BaseBean.newInstance(SisAddress.class, m_persistenceKey);

        // The argument order fixes the order in which Random is consulted, so reordering changes
        // every address for a given seed. House numbers run 1 to 500, and merge drops an empty
        // direction or type, so a line can be as short as "12 Main" or as long as "12 North Main
        // Boulevard W".
        String addressLine = merge(Integer.toString(random.nextInt(500) + 1), createDirection(), createStreetName(),
                createStreetType(), createDirection());
        returnValue.setAddressLine01(addressLine);

        m_ctr++;
        return returnValue;
    }

    /**
     * Return a random street type.
     *
     * @return String
     */
    protected String createStreetType() {
        // Only 8 of the 15 outcomes name a type; the other 7 give an empty string, so close to
        // half the addresses have no street type.
        switch (random.nextInt(15)) {
            case 0:
                return "Street";
            case 1:
                return "Avenue";
            case 2:
                return "Way";
            case 3:
                return "Boulevard";
            case 4:
                return "Place";
            case 5:
                return "Plaza";
            case 6:
                return "Circle";
            case 7:
                return "Square";
            default:
                return "";
        }
    }

    /**
     * Common street names.
     */
    protected String[] streetNames = new String[] {"Main", "Washington", "Adams", "Jefferson", "Madison", "Monroe",
            "Jackson", "Harrison", "Tyler", "Polk", "Taylor", "Fillmore", "Pierce", "Buchanan", "Lincoln", "Johnson",
            "Grant", "Hayes", "Garfield", "Arthur", "Cleveland", "McKinley", "Roosevelt", "Taft", "Wilson", "Harding",
            "Coolidge", "Hoover", "Truman", "Eisenhower", "Kennedy", "Nixon", "Ford", "Carter", "Reagan", "Bush",
            "Clinton", "Obama",};

    /**
     * Merge the non-empty strings, separated by spaces.
     *
     * @param strings String[]
     * @return String
     */
    private String merge(String... strings) {
        StringBuffer sb = new StringBuffer();

        // A space goes before every non-empty string except the one in the first position; this
        // relies on the first argument, the house number, never being empty.
        for (int i = 0; i < strings.length; i++) {
            if (strings[i] != null && strings[i].length() > 0) {
                if (i != 0) {
                    sb.append(" ");
                }

                sb.append(strings[i]);
            }
        }

        return sb.toString();
    }

    /**
     * Return a random street name.
     *
     * @return String
     */
    protected String createStreetName() {
        return streetNames[random.nextInt(streetNames.length)];
    }

    /**
     * Return a direction.
     *
     * @return String
     */
    protected String createDirection() {
        // Eight of the 15 outcomes give an abbreviated or full direction; the other 7 give an
        // empty string, which merge leaves out.
        switch (random.nextInt(15)) {
            case 0:
                return "N";
            case 1:
                return "S";
            case 2:
                return "E";
            case 3:
                return "W";
            case 4:
                return "North";
            case 5:
                return "South";
            case 6:
                return "East";
            case 7:
                return "West";
            default:
                return "";
        }
    }

    /**
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove() {
        // Generated addresses cannot be removed.
        throw new UnsupportedOperationException();
    }
}
