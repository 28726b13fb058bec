// Local stand-in helper shared by the Firebase stand-ins: a Task whose result or failure is posted
// to the main looper, where the service's answers arrive.
package com.google.firebase;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class MainLooperTasks {
    private MainLooperTasks() {
    }

    public static <T> Task<T> result(T value, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) source.setResult(value);
            else source.setException(error);
        });
        return source.getTask();
    }
}
