// Stand-in for Google+ in Play services (com.google.android.gms.plus.Plus): the options a client asks the Plus
// API with (the activity types it may write).
package com.google.android.gms.plus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Plus {
	public static final class PlusOptions {
		private final List<String> m_activityTypes;

		private PlusOptions(List<String> activityTypes) {
			m_activityTypes = activityTypes;
		}

		public static final class Builder {
			private final List<String> m_activityTypes = new ArrayList<String>();

			public Builder addActivityTypes(String... activityTypes) {
				m_activityTypes.addAll(Arrays.asList(activityTypes));
				return this;
			}

			public PlusOptions build() {
				return new PlusOptions(new ArrayList<String>(m_activityTypes));
			}
		}
	}
}
