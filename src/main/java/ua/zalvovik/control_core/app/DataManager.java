/*
 * Process-wide singleton holding the currently selected device and a file cache of devices stored
 * as JSON, one file per device id under the app's files/devices folder. The cache methods are
 * synchronized on the single instance and meant for worker threads. They share one Gson, built on
 * first use with custom serializers for SystemState, User and Device. cacheUserDevices replaces
 * the whole cache by deleting the folder and its files and then writing each given device.
 * getState and getCurrentUser follow the selected device down a null-safe chain.
 */
package ua.zalvovik.control_core.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.SystemState;
import ua.zalvovik.control_core.models.User;

public enum DataManager {

    INSTANCE;

    /**
     * Kept in memory only; the file cache does not read or write it.
     */
    private Device device;
    /**
     * Built once in getGson and kept for the process, so the Context from the first call is the
     * one handed to SystemState.StateSerializer.
     */
    private Gson gson;

    public void setDevice(Device device) {
        this.device = device;
    }

    @Nullable
    public Device getDevice() {
        return device;
    }

    @Nullable
    public SystemState getState() {
        if (device == null) {
            return null;
        }
        return device.getState();
    }

    @Nullable
    public User getCurrentUser() {
        SystemState state = getState();
        return state != null ? state.getCurrentUser() : null;
    }

    @WorkerThread
    public synchronized List<Device> getCachedUserDevices(Context context) {
        List<Device> devices = new ArrayList<>();
        // The empty name gives devices/.json, used here only to find the folder.
        File devicesFolder = getUserDeviceFile(context, "").getParentFile();
        if (devicesFolder == null || !devicesFolder.isDirectory() || !devicesFolder.exists()) {
            return devices;
        }
        File[] deviceFiles = devicesFolder.listFiles();
        if(deviceFiles != null) {
            for (File f : deviceFiles) {
                String fileName = f.getName();
                String[] chunks = fileName.split("\\.");
                if (chunks.length > 1) {
                    Device device = getCachedDevice(context, chunks[0]);
                    if (device != null) {
                        devices.add(device);
                    }
                }
            }
        }
        return devices;
    }

    @WorkerThread
    public synchronized int getCachedDevicesCount(Context context){
        File devicesFolder = getUserDeviceFile(context, "_").getParentFile();
        if (devicesFolder == null || !devicesFolder.exists() || !devicesFolder.isDirectory()) {
            return 0;
        }
        File[] deviceFiles = devicesFolder.listFiles();
        return deviceFiles != null ? deviceFiles.length : 0;
    }

    @WorkerThread
    public synchronized void saveCachedDevice(Context context, Device device) {
        File f = getUserDeviceFile(context, device);
        try {
            //noinspection ResultOfMethodCallIgnored
            f.getParentFile().mkdirs();
            //noinspection ResultOfMethodCallIgnored
            f.delete();
            //noinspection ResultOfMethodCallIgnored
            f.createNewFile();
            try (FileWriter writer = new FileWriter(f)) {
                // try-with-resources closes the writer even when serialization throws.
                getGson(context).toJson(device, writer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @WorkerThread
    public synchronized Device getCachedDevice(Context context, String id) {
        File f = getUserDeviceFile(context, id);
        Device device = null;
        try (FileReader reader = new FileReader(f)) {
            device = getGson(context).fromJson(new JsonReader(reader), Device.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A decoded device with id 0 is treated as invalid: its file is deleted and null returned,
        // but if the delete fails the device is still returned.
        if (device != null && device.getId() == 0) {
            if (f.exists() && f.delete()) {
                device = null;
            }
        }
        return device;
    }

    @WorkerThread
    public synchronized void cacheUserDevices(Context context, List<Device> devices) {
        // Clearing and rewriting happen under the same monitor, which Java locks are reentrant on,
        // so other cache methods never see the cache half rebuilt.
        clearUserDevices(context);
        for (Device device : devices) {
            saveCachedDevice(context, device);
        }
    }

    @WorkerThread
    public synchronized boolean clearUserDevices(Context context) {
        File devicesFolder = getUserDeviceFile(context, "_").getParentFile();
        if (devicesFolder == null || !devicesFolder.exists() || !devicesFolder.isDirectory()) {
            return false;
        }
        File[] files = devicesFolder.listFiles();
        if (files != null) {
            for (File f : files) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
        return devicesFolder.delete();
    }

    @NonNull
    private File getUserDeviceFile(Context context, Device device) {
        return getUserDeviceFile(context, String.valueOf(device.getId()));
    }

    @NonNull
    private File getUserDeviceFile(Context context, String deviceName) {
        // Example: id 42 maps to <filesDir>/devices/42.json.
        return new File(context.getFilesDir() + File.separator + "devices" + File.separator + deviceName + ".json");
    }

    /**
     * Only called from synchronized methods, so the lazy creation runs under the instance lock.
     */
    private Gson getGson(Context context) {
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(SystemState.class, new SystemState.StateSerializer(context))
                    .registerTypeAdapter(User.class, new User.Serializer())
                    .registerTypeAdapter(Device.class, new Device.Serializer())
                    .create();
        }
        return gson;
    }

}
