// Stand-in for Crashlytics Answers (analytics kit; its service can't be reached here). No events are sent.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
