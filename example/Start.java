/*
 * Starts MainActivity under Robolectric and prints the activity title, then the title and status
 * text of each row the command list has laid out. getChildCount counts only rows that currently
 * exist as views, so groups off screen or not yet laid out are not printed.
 */
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.daltenix.Vertex.MainActivity;
import com.daltenix.Vertex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: starts MainActivity under Robolectric and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ExpandableListView list = activity.findViewById(R.id.animated_expandable_list_view);
		System.out.println("Title: " + activity.getTitle());
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.textTitle);
			TextView status = list.getChildAt(i).findViewById(R.id.textRespStatus);
			System.out.println("  " + title.getText() + "  " + status.getText());
		}
	}
}
