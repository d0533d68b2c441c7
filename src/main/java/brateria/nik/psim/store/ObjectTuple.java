package brateria.nik.psim.store;

import java.lang.ref.WeakReference;

public class ObjectTuple<A, B>
{
    /**
     * Held weakly so that a cache key never keeps the original alive.
     */
    final WeakReference<A> one;
    final B two;
    
    public ObjectTuple(A one, B two)
    {
        this.one = new WeakReference<>(one);
        this.two = two;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (getClass() == obj.getClass())
        {
            ObjectTuple<A, B> objectTuple = (ObjectTuple<A, B>)obj;
            // Once either first element is collected, the tuple equals nothing, including itself.
            if (one.get() == null || objectTuple.one.get() == null)
            {
                return false;
            }
            // The first element is compared by identity, the second by equals.
            if (one.get() == objectTuple.one.get() && two.equals(objectTuple.two))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a constant: the first element is only weakly referenced and may be
     * collected at any time, so it cannot contribute a stable hash.
     * 
     * @return a constant hash value
     */
    @Override
    public int hashCode()
    {
        return 3;
    }

    @Override
    public String toString()
    {
        return "(" + one.get() + " - " + two + ")";
    }
}
