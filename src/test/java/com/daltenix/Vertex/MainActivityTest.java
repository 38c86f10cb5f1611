/*
 * Starts the app through Driver.start(false) and checks the group list: seven groups from Device
 * to Files. It also checks that the Mode group expands on a tap to show three children, the third
 * titled Studio, and collapses on a second tap.
 */
package com.daltenix.Vertex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startShowsTheAssetGroupsAndExpandingHidesTheReadCmd() {
		Driver d = Driver.start(false);
		assertEquals(7, d.list.getExpandableListAdapter().getGroupCount());
		assertEquals("Device", d.groupText(0, R.id.textTitle));
		assertEquals("Files", d.groupText(6, R.id.textTitle));

		int mode = d.groupIndex("Mode");
		d.tapGroup(mode);
		assertTrue(d.list.isGroupExpanded(mode));
		// Three WriteCmdChk items are shown; the ReadCmd after them is not.
		assertEquals(3, d.list.getExpandableListAdapter().getChildrenCount(mode));
		assertEquals("Studio", d.childText(mode, 2, R.id.textTitle));
		d.tapGroup(mode);
		assertTrue(!d.list.isGroupExpanded(mode));
	}
}
