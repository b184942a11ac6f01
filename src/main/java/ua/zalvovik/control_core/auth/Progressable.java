package ua.zalvovik.control_core.auth;

/**
 * Implemented by screens that show a blocking progress indicator while an authentication
 * (or other long running) operation is in progress.
 */
public interface Progressable {

    void onProgressBegin();

    void onProgressFinish();
}
