/*
 * Checks that WeakListStore interns lists by content. Equal lists built two ways give the same
 * instance, while the same elements in another order give a distinct list that keeps its own
 * order.
 */
package brateria.nik.psim.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WeakStoreTest {

	@Test
	public void equalListsShareOneStoredInstance() {
		List<Integer> first = WeakListStore.getList(new ArrayList<Integer>(Arrays.asList(7, 8)));
		List<Integer> second = WeakListStore.add(WeakListStore.getList(new ArrayList<Integer>(Arrays.asList(7))), 8);
		assertSame(first, second);
		List<Integer> other = WeakListStore.getList(new ArrayList<Integer>(Arrays.asList(8, 7)));
		assertNotSame(first, other);
		assertEquals(Arrays.asList(8, 7), other);
	}
}
