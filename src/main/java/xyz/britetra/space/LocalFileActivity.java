/*
 * Lets the user walk the phone's external storage from its root and choose one file for the
 * storage service to send. onCreate lists the root folder and binds the service, and the
 * connection keeps the binder that a file tap needs. showDirectory keeps the files list and the
 * adapter rows in the same order, so a tapped position maps straight back to its File. A file tap
 * hashes and uploads the file on the thread pool, then closes the screen. Back walks up one folder
 * at a time.
 */
package xyz.britetra.space;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.ThreadPoolManager;

/**
 * Picks a phone file to upload: browses the phone's storage from its root, opens folders, and
 * hands a tapped file to BritetraSpaceStorageService, which uploads it into the box's root folder.
 */
public class LocalFileActivity extends BritetraSpaceBaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = LocalFileActivity.class.getSimpleName();
    /**
     * Mirrors the adapter rows index for index; onItemClick looks up the tapped position here.
     */
    private final List<File> files = new ArrayList<>();
    /**
     * Where showDirectory starts and where Back stops climbing.
     */
    private File rootDirectory;
    private File directory;
    private TextView titleView;
    private ArrayAdapter<String> adapter;
    private BritetraSpaceStorageService.ServiceBinder storageBinder;
    /**
     * Holds the result of bindService, so onDestroy unbinds only after a binding that succeeded.
     */
    private boolean serviceBound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the storage service's own binder type is kept; any other binder leaves
            // storageBinder as it was.
            if (service instanceof BritetraSpaceStorageService.ServiceBinder) {
                storageBinder = (BritetraSpaceStorageService.ServiceBinder) service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While this is null, a tap on a file does nothing; folders still open.
            storageBinder = null;
        }
    };

    @Override
    protected void onLayoutRefresh(boolean isChange) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_file_main);
        titleView = findViewById(R.id.local_file_title);
        ListView listView = findViewById(R.id.local_file_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        rootDirectory = Environment.getExternalStorageDirectory();
        showDirectory(rootDirectory);
        // Binding runs after the first listing, so file taps are ignored until onServiceConnected
        // has stored the binder.
        serviceBound = bindService(new Intent(this, BritetraSpaceStorageService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Lists folder, its folders first, each group by name.
     */
    private void showDirectory(File folder) {
        directory = folder;
        titleView.setText(folder.getPath());
        // listFiles returns null for a folder that cannot be read, and the folder is then shown
        // empty.
        File[] children = folder.listFiles();
        files.clear();
        if (children != null) {
            files.addAll(Arrays.asList(children));
        }
        // The first key is !isDirectory, and false sorts before true, so folders come first; names
        // then ignore case, e.g. "b.txt", "Music", "a.jpg" become "Music/", "a.jpg", "b.txt".
        files.sort(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        adapter.clear();
        for (File file : files) {
            // The trailing slash is how a folder row is told apart from a file.
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        if (file.isDirectory()) {
            showDirectory(file);
        } else if (storageBinder != null) {
            // A local copy lets the pool task keep the binder seen at tap time even if
            // storageBinder is cleared later.
            BritetraSpaceStorageService.ServiceBinder binder = storageBinder;
            // The checksum is read on the pool, as the file may be large.
            ThreadPoolManager.getInstance().execute(() -> binder.uploadFile(null, file.getParent(), file.getName(), file.length(), md5Of(file)));
            // The toast and finish happen at once, while the hash and upload go on in the pool
            // task.
            Toast.makeText(this, getString(R.string.local_file_uploading, file.getName()), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The file's MD5 as lower-case hex, or null when it cannot be read.
     */
    private static String md5Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reading in 8 KB chunks keeps memory flat however large the file is.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            // BigInteger(1, …) reads the digest as a positive number, and %032x pads leading
            // zeros, so a digest that starts with a zero byte still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            LogUtil.error(TAG, "cannot read " + file + ": " + e);
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes up one folder until the storage root is reached.
        if (directory != null && !directory.equals(rootDirectory) && directory.getParentFile() != null) {
            showDirectory(directory.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }
}
