/*
 * Produces a bounded sequence of address beans whose first address line is put together at random,
 * for use as sample data. Each next() call creates a new SisAddress under the stored persistence
 * key and builds its line from a house number, an optional leading direction, a street name, an
 * optional street type and an optional trailing direction. The call also advances the counter that
 * hasNext() compares against the limit. All randomness comes from one Random seeded in the
 * constructor, so the same seed and the same calls repeat the same addresses.
 */
package com.lanvalix.cust.generator;

import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.x2dev.sis.model.beans.SisAddress;

import java.util.Iterator;
import java.util.Random;

public class AddressGenerator implements Iterator<SisAddress> {
	protected int m_limit;
	/**
	 * Counts the addresses handed out so far; hasNext() stops once it reaches m_limit, so a limit
	 * of zero or less yields nothing.
	 */
	protected int m_ctr = 0;
	protected BeanManager.PersistenceKey m_persistenceKey;

	private Random random;

	public AddressGenerator(int limit, BeanManager.PersistenceKey persistenceKey) {
		// Uses seed 0, so every generator built with this constructor produces the same sequence.
		this(limit, 0, persistenceKey);
	}

	public AddressGenerator(int limit, long randomSeed, BeanManager.PersistenceKey persistenceKey) {
		m_limit = limit;
		m_persistenceKey = persistenceKey;

		random = new Random(randomSeed);
	}

	@Override
	public boolean hasNext() {
		if (m_ctr < m_limit) {
			return true;
		}

		return false;
	}

	@Override
	public SisAddress next() {
		SisAddress address = X2BaseBean.newInstance(SisAddress.class, m_persistenceKey);

		// The arguments are evaluated left to right and each draws from random, so reordering them
		// changes the output for a given seed; the number is nextInt(500) + 1, giving 1 to 500,
		// and merge drops empty parts, e.g. "212 Lincoln" or "17 N Main Street West".
		String addressLine = merge(
				Integer.toString(random.nextInt(500) + 1),
				createDirection(),
				createStreetName(),
				createStreetType(),
				createDirection());

		address.setAddressLine01(addressLine);

		m_ctr++;

		return address;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	protected String createStreetType() {
		// Only 8 of the 15 possible draws map to a type, so about 7 in 15 addresses get "" here
		// and merge leaves the type out.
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
		}

		return "";
	}

	protected String[] streetNames = new String[] {
			"Main", //$NON-NLS-1$
			"Washington", //$NON-NLS-1$
			"Adams", //$NON-NLS-1$
			"Jefferson", //$NON-NLS-1$
			"Madison", //$NON-NLS-1$
			"Monroe", //$NON-NLS-1$
			"Jackson", //$NON-NLS-1$
			"Harrison", //$NON-NLS-1$
			"Tyler", //$NON-NLS-1$
			"Polk", //$NON-NLS-1$
			"Taylor", //$NON-NLS-1$
			"Fillmore", //$NON-NLS-1$
			"Pierce", //$NON-NLS-1$
			"Buchanan", //$NON-NLS-1$
			"Lincoln", //$NON-NLS-1$
			"Johnson", //$NON-NLS-1$
			"Grant", //$NON-NLS-1$
			"Hayes", //$NON-NLS-1$
			"Garfield", //$NON-NLS-1$
			"Arthur", //$NON-NLS-1$
			"Cleveland", //$NON-NLS-1$
			"McKinley", //$NON-NLS-1$
			"Roosevelt", //$NON-NLS-1$
			"Taft", //$NON-NLS-1$
			"Wilson", //$NON-NLS-1$
			"Harding", //$NON-NLS-1$
			"Coolidge", //$NON-NLS-1$
			"Hoover", //$NON-NLS-1$
			"Truman", //$NON-NLS-1$
			"Eisenhower", //$NON-NLS-1$
			"Kennedy", //$NON-NLS-1$
			"Nixon", //$NON-NLS-1$
			"Ford", //$NON-NLS-1$
			"Carter", //$NON-NLS-1$
			"Reagan", //$NON-NLS-1$
			"Bush", //$NON-NLS-1$
			"Clinton", //$NON-NLS-1$
			"Obama" //$NON-NLS-1$
	};

	/**
	 * Joins the non-empty strings with single spaces.
	 */
	private String merge(String... strings) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < strings.length; i++) {
			if (strings[i] != null && strings[i].length() > 0) {
				// A space goes before every non-empty part except index 0; next() always passes a
				// non-empty number first, so the line never starts with a space.
				if (i != 0) {
					sb.append(" ");
				}

				sb.append(strings[i]);
			}
		}

		return sb.toString();
	}

	protected String createStreetName() {
		// Uniform pick over the whole array; adding or removing names changes the addresses
		// produced for an existing seed.
		return streetNames[random.nextInt(streetNames.length)];
	}

	protected String createDirection() {
		// Same 8-in-15 pattern as street types: draws 0-3 give abbreviations, 4-7 give full words,
		// the rest give "".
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
		}

		return "";
	}
}
