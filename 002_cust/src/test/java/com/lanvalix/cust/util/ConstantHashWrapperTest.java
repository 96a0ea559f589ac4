package com.lanvalix.cust.util;

import java.util.HashSet;

import junit.framework.TestCase;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Shows that a hash set loses track of elements mutated after insertion, unless each element's
 * hash was captured when it was wrapped.
 */
public class ConstantHashWrapperTest extends TestCase
{
    /**
     * Let's construct a set of 100 MutableInt elements.  Then we'll add them to a set yet mutate them.  Since
     * MutableInt is mutable, and changes its hash code when its value changes, ideally we should not be able to add
     * these mutable elements to a set and then have them in the set, yet the hash be recomputed.  Here we simulate this
     * behavior and see how the Set behaves when it recomputes.
     */
    public void testBadHashing()
    {
        // let's construct a bunch of MutableInt objects, ex: [0, 1, 2, 3, 4...]
        MutableInt[] data = createMutableInts(100);

        // add these MutableInt elements to a set
        HashSet<MutableInt> badSet = new HashSet<MutableInt>();
        // MutableInt hashes by its current value, so each element is filed under the bucket for 0
        // to 99.
        for (MutableInt z : data)
            badSet.add(z);

        // now mutate the integer objects. Now the set should ideally not have a hash system matching those integers,
        // but let's simulate it anyway
        for (MutableInt z : data)
            z.increment();

        // the mutated elements are looked up by their new hash codes, so the set no longer finds them
        assertFalse(badSet.containsAll(badSet));
    }

    /**
     * Let's construct a set of 100 MutableInt elements.  Then we'll add them to a set yet mutate them.
     *
     * This is much better because we are wrapping the element in the ConstantHashWrapper, which basically locks in the
     * hashCode of that element when it was first put into the set.
     */
    public void testWrappedHashing()
    {
        // let's construct a bunch of MutableInt objects, ex: [0, 1, 2, 3, 4...]
        MutableInt[] data = createMutableInts(100);

        // now let's put that value into a ConstantHashWrapper. This keeps the hashCode static, as it was defined when
        // it was wrapped
        HashSet<ConstantHashWrapper<MutableInt>> goodSet = new HashSet<ConstantHashWrapper<MutableInt>>();
        // Each wrapper captures the hash at construction, so wrapping must happen before any
        // mutation.
        for (MutableInt z : data)
            goodSet.add(new ConstantHashWrapper<>(z));

        // now let's mutate the integer objects.  Now the set should ideally not have a hash system matching those
        // integers, but let's simulate it anyway
        for (MutableInt z : data)
            z.increment();

        // the wrapped elements keep their original hash codes, so the set still finds them
        assertTrue(goodSet.containsAll(goodSet));
    }

    /**
     * Let's construct a set of 100 MutableInt elements.  Then we'll add them to a set yet mutate them. But here we
     * put them in a Identity wrapper, which wraps the object by identity not equals()
     *
     * This is much better because we are wrapping the element in the ConstantHashWrapper, which basically locks in the
     * hashCode of that element when it was first put into the set.
     */
    public void testIdentityWrappedHashing()
    {
        // let's construct a bunch of MutableInt objects, ex: [0, 1, 2, 3, 4...]
        MutableInt[] data = createMutableInts(100);

        // now let's put that value into a ConstantHashWrapper. This keeps the hashCode static, as it was defined when
        // it was wrapped
        HashSet<ConstantHashWrapper<MutableInt>> goodSet = new HashSet<ConstantHashWrapper<MutableInt>>();
        // The Identity wrapper matches by instance; containsAll passes the set's own wrappers, so
        // each one finds itself.
        for (MutableInt z : data)
            goodSet.add(new ConstantHashWrapper.Identity<>(z));

        // now let's mutate the integer objects.  Now the set should ideally not have a hash system matching those
        // integers, but let's simulate it anyway
        for (MutableInt z : data)
            z.increment();

        // the wrapped elements keep their original hash codes, so the set still finds them
        assertTrue(goodSet.containsAll(goodSet));
    }


    /**
     * Generated a MutableInt[] filled with the values 0 to size - 1.
     *
     * @param size
     * @return The generated array
     */
    private MutableInt[] createMutableInts(int size)
    {
        // Distinct values 0 to size - 1 give each element a distinct starting hash, so after an
        // increment no lookup lands on its original entry.
        MutableInt[] returnValue = new MutableInt[size];
        for (int i = 0; i < size; i++)
            returnValue[i] = new MutableInt(i);
        return returnValue;
    }
}
