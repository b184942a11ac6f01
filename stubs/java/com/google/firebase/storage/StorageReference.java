/*
 * Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage), which cannot run here: no Google
 * services, no Firebase project. A path to an object of a bucket; the object is a file (see FirebaseStorage).
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.Callable;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                throw new IllegalArgumentException("Invalid path segment '..' in " + path);
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public StorageReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) {
            throw new IllegalArgumentException("childName cannot be null or empty");
        }
        return new StorageReference(bucket, normalize(path + "/" + pathString));
    }

    public String getBucket() {
        return bucket;
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        int i = path.lastIndexOf('/');
        return i < 0 ? path : path.substring(i + 1);
    }

    private File file() {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("The root of the bucket is not an object");
        }
        return new File(FirebaseStorage.bucketDir(bucket), path);
    }

    /** Stores the stream's bytes as this object (replacing it); the stream is read to its end and closed. */
    public UploadTask putStream(InputStream stream) {
        if (stream == null) {
            throw new IllegalArgumentException("stream cannot be null");
        }
        // Unlike the real service, which sends the bytes to Cloud Storage, this stub writes them
        // to a temporary file beside the object's file and moves it over the target only after the
        // whole stream was read, so a failed read leaves any earlier object in place.
        return new UploadTask(run(() -> {
            File target = file();
            File dir = target.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File tmp = File.createTempFile(".upload", null, dir);
            long n = 0;
            try (InputStream in = stream; OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) != -1) {
                    out.write(buf, 0, r);
                    n += r;
                }
            } catch (IOException e) {
                tmp.delete();
                throw e;
            }
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask.TaskSnapshot(n, metadata(target));
        }));
    }

    /** Copies this object into the local file. */
    public FileDownloadTask getFile(File destinationFile) {
        if (destinationFile == null) {
            throw new IllegalArgumentException("destinationFile cannot be null");
        }
        // The real service downloads from Cloud Storage; here the object's file is copied, and a
        // missing file fails the task with ERROR_OBJECT_NOT_FOUND and HTTP code 404.
        return new FileDownloadTask(run(() -> {
            File source = file();
            if (!source.isFile()) {
                throw StorageException.notFound();
            }
            File dir = destinationFile.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            Files.copy(source.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot(destinationFile.length());
        }));
    }

    public Task<StorageMetadata> getMetadata() {
        return run(() -> {
            File f = file();
            if (!f.isFile()) {
                throw StorageException.notFound();
            }
            return metadata(f);
        });
    }

    public Task<Void> delete() {
        return run(() -> {
            File f = file();
            if (!f.isFile()) {
                throw StorageException.notFound();
            }
            if (!f.delete()) {
                throw new IOException("Cannot delete " + f);
            }
            return null;
        });
    }

    private StorageMetadata metadata(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            // The real service takes size and MD5 from the server; this stub computes them from
            // the local file and uses its modification time as the update time.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) {
                md5.update(buf, 0, r);
            }
            return new StorageMetadata(bucket, path, f.length(), Base64.getEncoder().encodeToString(md5.digest()),
                    f.lastModified());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the work in the background; failures other than StorageException become ERROR_UNKNOWN. */
    private static <T> Task<T> run(Callable<T> work) {
        return Tasks.call(FirebaseStorage.WORKER, () -> {
            try {
                return work.call();
            } catch (StorageException e) {
                throw e;
            } catch (Exception e) {
                throw StorageException.unknown(e);
            }
        });
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
