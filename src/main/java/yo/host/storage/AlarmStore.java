/*
 * Reads and edits alarm records kept in the alarmClock node of the shared Options JSON, and makes
 * every access run on the Dispatcher main thread. Each public method wraps its work in a
 * MainThreadTask and passes it to runOnMainThread, which then returns the task's result.
 * runOnMainThread runs the task inline when already on the main thread; otherwise it posts the
 * task there and blocks the caller until it finishes. Alarms and alarm instances are two maps
 * keyed by the decimal string of their id, each with its own counter that supplies new ids. Writes
 * end by calling invalidate on the main-thread Options instance.
 */
package yo.host.storage;

import android.os.ConditionVariable;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.Dispatcher;
import rs.lib.json.JsonUtil;

public class AlarmStore {

    // alarm_instances

    public static JSONArray getAlarmInstances(final boolean checkMainThread) {
        // With checkMainThread true, the read goes through the asserting main-thread Options
        // getter and then calls invalidate even on this read path. With false, the task still runs
        // on the main thread but skips that assertion and the invalidate.
        MainThreadTask<JSONArray> task = new MainThreadTask<JSONArray>() {
            @Override
            public void run() {
                result = JsonUtil.getValuesArray(getAlarmClock(checkMainThread), "alarm_instances", checkMainThread);
                if (checkMainThread) {
                    Options.getMainThreadInstance().invalidate();
                }
            }
        };

        runOnMainThread(task);
        return task.getResult();
    }

    // alarms

    public static JSONArray getAlarms(final boolean checkMainThread) {
        MainThreadTask<JSONArray> task = new MainThreadTask<JSONArray>() {
            @Override
            public void run() {
                result = JsonUtil.getValuesArray(getAlarmClock(checkMainThread), "alarms", checkMainThread);
                if (checkMainThread) {
                    Options.getMainThreadInstance().invalidate();
                }
            }
        };

        runOnMainThread(task);
        return task.getResult();
    }

    // alarmClock

    private static JSONObject getAlarmClock(final boolean checkMainThread) {
        // Every other method uses this. When it is called from inside another task it is already
        // on the main thread, so runOnMainThread runs it inline instead of posting and waiting on
        // itself.
        MainThreadTask<JSONObject> task = new MainThreadTask<JSONObject>() {
            @Override
            public void run() {
                result = JsonUtil.getNode(Options.getInstanceFor(checkMainThread).getJson(), "alarmClock", checkMainThread);
                if (checkMainThread) {
                    Options.getMainThreadInstance().invalidate();
                }
            }
        };

        runOnMainThread(task);
        return task.getResult();
    }

    // alarm

    public static JSONObject getAlarm(final long id) {
        MainThreadTask<JSONObject> task = new MainThreadTask<JSONObject>() {
            @Override
            public void run() {
                // Looks the alarm up by the path alarms/<id>, so id 7 gives alarms/7, and casts
                // the found value to JSONObject.
                result = (JSONObject) JsonUtil.findValue(getAlarmClock(true), "alarms/" + Long.toString(id));
            }
        };

        runOnMainThread(task);
        return task.getResult();
    }

    public static JSONObject getAlarmInstance(final long id) {
        MainThreadTask<JSONObject> task = new MainThreadTask<JSONObject>() {
            @Override
            public void run() {
                result = (JSONObject) JsonUtil.findValue(getAlarmClock(true), "alarm_instances/" + Long.toString(id));
            }
        };

        runOnMainThread(task);
        return task.getResult();
    }

    public static long addAlarm(final JSONObject value) {
        MainThreadTask<Long> task = new MainThreadTask<Long>() {
            @Override
            public void run() {
                // Ids come from nextAlarmId, which defaults to 1. On an empty store the alarm is
                // saved under key "1", the counter becomes 2 and 1 is returned. Removals never
                // lower the counter, so this method does not hand out an id twice.
                long id = JsonUtil.getLong(getAlarmClock(true), "nextAlarmId", 1L);
                JsonUtil.put(JsonUtil.getNode(getAlarmClock(true), "alarms", true), Long.toString(id), value);
                JsonUtil.set(getAlarmClock(true), "nextAlarmId", id + 1);
                Options.getMainThreadInstance().invalidate();
                result = id;
            }
        };

        runOnMainThread(task);
        return task.getResult();
    }

    public static int setAlarm(final long id, final JSONObject value) {
        runOnMainThread(new MainThreadTask<JSONObject>() {
            @Override
            public void run() {
                // Stores value under the id key and replaces any alarm already there. The 1
                // returned afterwards does not depend on the outcome.
                JsonUtil.put(JsonUtil.getNode(getAlarmClock(true), "alarms", true), Long.toString(id), value);
                Options.getMainThreadInstance().invalidate();
            }
        });

        return 1;
    }

    /**
     * Reports the id the next addAlarm would use without consuming it.
     */
    public static long getNextAlarmId() {
        MainThreadTask<Long> task = new MainThreadTask<Long>() {
            @Override
            public void run() {
                result = JsonUtil.getLong(getAlarmClock(true), "nextAlarmId", 1L);
            }
        };

        runOnMainThread(task);
        return task.getResult();
    }

    public static long addAlarmInstance(final JSONObject value) {
        MainThreadTask<Long> task = new MainThreadTask<Long>() {
            @Override
            public void run() {
                // Fetches the alarmClock node once and reuses it for the read, the insert and the
                // counter update, while addAlarm looks it up three times.
                JSONObject alarmClock = getAlarmClock(true);
                long id = JsonUtil.getLong(alarmClock, "nextAlarmInstanceId", 1L);
                JsonUtil.put(JsonUtil.getNode(alarmClock, "alarm_instances", true), Long.toString(id), value);
                JsonUtil.set(alarmClock, "nextAlarmInstanceId", id + 1);
                Options.getMainThreadInstance().invalidate();
                result = id;
            }
        };

        runOnMainThread(task);
        return task.getResult();
    }

    public static int setAlarmInstance(final long id, final JSONObject value) {
        runOnMainThread(new MainThreadTask() {
            @Override
            public void run() {
                JsonUtil.put(JsonUtil.getNode(getAlarmClock(true), "alarm_instances", true), Long.toString(id), value);
                Options.getMainThreadInstance().invalidate();
            }
        });

        return 1;
    }

    public static long getNextAlarmInstanceId() {
        MainThreadTask<Long> task = new MainThreadTask<Long>() {
            @Override
            public void run() {
                result = JsonUtil.getLong(getAlarmClock(true), "nextAlarmInstanceId", 1L);
            }
        };

        runOnMainThread(task);
        return task.getResult();
    }

    public static int removeAlarm(final long id) {
        runOnMainThread(new MainThreadTask() {
            @Override
            public void run() {
                // Deletes only the stored alarm and leaves the entries under alarm_instances as
                // they are.
                JsonUtil.remove(JsonUtil.getNode(getAlarmClock(true), "alarms", true), Long.toString(id));
                Options.getMainThreadInstance().invalidate();
            }
        });

        return 1;
    }

    public static int removeAlarmInstance(final long id) {
        runOnMainThread(new MainThreadTask() {
            @Override
            public void run() {
                JsonUtil.remove(JsonUtil.getNode(getAlarmClock(true), "alarm_instances", true), Long.toString(id));
                Options.getMainThreadInstance().invalidate();
            }
        });

        return 1;
    }

    // generic

    private static boolean isOnMainThread() {
        return Dispatcher.getInstance().mainThread.getThread() == Thread.currentThread();
    }

    /**
     * The task has finished by the time this returns on either path, so callers can read getResult
     * right afterwards.
     */
    private static void runOnMainThread(final MainThreadTask task) {
        if (isOnMainThread()) {
            task.run();
        }
        else {
            // Off the main thread, the caller posts the task and sleeps on a ConditionVariable
            // that the posted runnable opens after the task finishes. The caller stays blocked
            // until the main thread reaches the task.
            final ConditionVariable finished = new ConditionVariable();
            Dispatcher.getInstance().mainThread.post(new Runnable() {
                @Override
                public void run() {
                    task.run();
                    finished.open();
                }
            });
            finished.block();
        }
    }

    /**
     * Holds the value a task's run stores so the calling method can return it once runOnMainThread
     * is done. Tasks that only write leave it null.
     */
    private static abstract class MainThreadTask<T> implements Runnable {

        public T getResult() {
            return result;
        }

        protected T result;
    }
}
