package app.common;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;

/**
 * The stack of started activities that MyApplication feeds, and the one in front.
 */
public class AppManager {
    public static final AppManager instance = new AppManager();

    private final List<Activity> activities = new ArrayList<>();
    private Activity currentActivity;

    public static AppManager getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void pushActivity(Activity activity) {
        if (!activities.contains(activity)) activities.add(activity);
    }

    public void finishActivity(Activity activity) {
        // The current activity stays known until another one resumes, so a screen can still be
        // started from it right after every activity is finished (the login-expired path).
        activities.remove(activity);
        if (!activity.isFinishing()) activity.finish();
    }

    public void finishActivityByClass(Class<?> cls) {
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.getClass() == cls) finishActivity(activity);
        }
    }

    public void finishAllActivities() {
        for (Activity activity : new ArrayList<>(activities)) finishActivity(activity);
    }

    public void exitApp() {
        finishAllActivities();
    }
}
