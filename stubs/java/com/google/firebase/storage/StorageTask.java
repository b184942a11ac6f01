/*
 * Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage), which cannot run here: no Google
 * services, no Firebase project. See FirebaseStorage for where the objects are kept.
 */
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/** A transfer running in the background: a Task that forwards everything to the real Task doing the work. */
public abstract class StorageTask<T> extends Task<T> {
    /**
     * Every state, result and listener here comes from the wrapped task, so this stub has no way
     * to pause, resume or cancel a transfer and reports no progress, unlike Firebase's
     * StorageTask, which tracks its own transfer state and offers pause, resume, cancel and
     * progress listeners.
     */
    private final Task<T> work;

    StorageTask(Task<T> work) {
        this.work = work;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        work.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        work.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        work.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(OnFailureListener listener) {
        work.addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        work.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        work.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        work.addOnCompleteListener(task -> listener.onComplete(this));
        return this;
    }

    @Override
    public StorageTask<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        work.addOnCompleteListener(activity, task -> listener.onComplete(this));
        return this;
    }

    @Override
    public StorageTask<T> addOnCompleteListener(Executor executor, OnCompleteListener<T> listener) {
        work.addOnCompleteListener(executor, task -> listener.onComplete(this));
        return this;
    }

    @Override
    public StorageTask<T> addOnCanceledListener(OnCanceledListener listener) {
        work.addOnCanceledListener(listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnCanceledListener(Activity activity, OnCanceledListener listener) {
        work.addOnCanceledListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        work.addOnCanceledListener(executor, listener);
        return this;
    }

    @Override
    public <R> Task<R> continueWith(Continuation<T, R> continuation) {
        return work.continueWith(continuation);
    }

    @Override
    public <R> Task<R> continueWith(Executor executor, Continuation<T, R> continuation) {
        return work.continueWith(executor, continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<T, Task<R>> continuation) {
        return work.continueWithTask(continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Executor executor, Continuation<T, Task<R>> continuation) {
        return work.continueWithTask(executor, continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(SuccessContinuation<T, R> continuation) {
        return work.onSuccessTask(continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(Executor executor, SuccessContinuation<T, R> continuation) {
        return work.onSuccessTask(executor, continuation);
    }

    @Override
    public Exception getException() {
        return work.getException();
    }

    @Override
    public T getResult() {
        return work.getResult();
    }

    @Override
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        return work.getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() {
        return work.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return work.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return work.isSuccessful();
    }
}
