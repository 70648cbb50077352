/*
 * Hosts the Flutter UI inside a fragment activity and serves an image picker to Dart over the
 * photo_picker_plugins method channel. Before the superclass creates the fragment, onCreate
 * records a flag in shared preferences and destroys or drops any cached engines, and
 * createFlutterFragment builds a MyFlutterFragment for cached-engine and new-engine setups. A pick
 * call parks its channel result in pendingResult, then launches the system photo picker on Android
 * 13 and later or a GET_CONTENT intent earlier; the matching handler clears pendingResult and
 * replies with cached file paths or an error. RuntimeExceptions from onDestroy and generic motion
 * dispatch are logged instead of propagating.
 */
package com.renvivel.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.android.TransparencyMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FlutterFragmentActivity {
    /**
     * Must match the channel name used on the Dart side; calls on any other name never reach
     * handleMethodCall.
     */
    private static final String CHANNEL = "photo_picker_plugins";
    private static final String TAG = "lxk-FlutterFragmentActivity";
    /**
     * Request codes used only by the pre-Android 13 GET_CONTENT fallbacks and matched in
     * onActivityResult; the photo-picker launchers report through their own callbacks.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1001;
    private static final int REQUEST_CODE_PICK_MULTIPLE_IMAGES = 1002;

    private MethodChannel channel;
    /**
     * Reply for the one pick in flight. While it is non-null, further pick calls get
     * PICK_IN_PROGRESS; the result handlers take it and set it to null before replying.
     */
    private MethodChannel.Result pendingResult;
    private ActivityResultLauncher<PickVisualMediaRequest> pickSingleImageLauncher;
    /**
     * Limit-5 launcher, used when Dart asks for fewer than 9 images.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickUpToFiveImagesLauncher;
    /**
     * Limit-9 launcher, used for 9 or more; both multi launchers feed handleMultipleImagesResult.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickUpToNineImagesLauncher;
    Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        context = this;
        // Both preparation steps run before super.onCreate, so stale cached engines are gone
        // before the superclass builds the fragment and obtains an engine.
        enterFlutterActivity();
        clearLastCachedEngine();//清理上次缓存的引擎
        // The launchers below are registered within onCreate because AndroidX requires
        // registerForActivityResult before the activity is started.
        super.onCreate(savedInstanceState);

        // 注册单图选择器结果回调
        pickSingleImageLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                this::handleSingleImageResult
        );

        // 注册多图选择器结果回调
        pickUpToFiveImagesLauncher = registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(5),
                this::handleMultipleImagesResult
        );
        // 注册多图选择器结果回调
        pickUpToNineImagesLauncher = registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(9),
                this::handleMultipleImagesResult
        );
        Log.w("kkk",  "------onCreate(savedInstanceState)");
        LogUtilPrintFile.saveLog("-MainActivity-----onCreate(savedInstanceState)",this);

    }

    public void enterFlutterActivity() {/*在FlutterSharedPreferences中标记已进入flutter页面*/
        try {
            SharedPreferences sp = this.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            // commit() writes synchronously, so the flag is stored before this method returns.
            sp.edit().putBoolean("flutter.enterFlutterActivity", true).commit();
        } catch (Exception e) {
            Log.w("kkk",  "-MainActivity-----enterFlutterActivity"+e);
        }
    }

    /**
     * 销毁并移除缓存中的引擎
     */
    public void clearLastCachedEngine() {
        try {
            // Only the engine cached as flutter_engine_main is destroyed; the remove calls and
            // clear only empty the cache, so any other cached engine is dropped without destroy
            // being called on it here.
            if (FlutterEngineCache.getInstance().get("flutter_engine_main") != null) {
                Log.w("kkk",  "------clearLastCachedEngine---destroy");
                FlutterEngineCache.getInstance().get("flutter_engine_main").destroy();
                LogUtilPrintFile.saveLog("------clearLastCachedEngine---destroy",this);
            }
            FlutterEngineCache.getInstance().remove("flutter_engine_main");
            FlutterEngineCache.getInstance().remove("firebaseMessageEngine");

            FlutterEngineCache.getInstance().clear();//清理所有引擎
        } catch (Exception e) {
            Log.w("kkk",  "-MainActivity-----clearLastCachedEngine"+e);
            LogUtilPrintFile.saveLog("-MainActivity-----clearLastCachedEngine异常："+e,this);
        }
    }

    /**
     * Only adds a log line; the value still comes from the superclass and feeds
     * destroyEngineWithFragment in the cached-engine fragment builder.
     */
    @Override
    public boolean shouldDestroyEngineWithHost() {
        Log.w("kkk",  "------shouldDestroyEngineWithHost");
        return super.shouldDestroyEngineWithHost();
    }

    @Override
    protected void onDestroy() {
        Log.w("kkk",  "------MainActivity onDestroy");
        LogUtilPrintFile.saveLog("-MainActivity-----onDestroy",this);
        try {
            // Teardown exceptions are never rethrown: a detached-FlutterJNI message is logged as
            // an expected case, and any other RuntimeException is logged with its text.
            super.onDestroy();
        } catch (RuntimeException e) {
            if (e.getMessage() != null && e.getMessage().contains("FlutterJNI is not attached to native")) {
                Log.w("kkk", "MainActivity onDestroy: FlutterJNI already detached, ignoring error");
                LogUtilPrintFile.saveLog("MainActivity onDestroy: FlutterJNI already detached",this);
            } else {
                Log.w("kkk", "MainActivity onDestroy: "+ e);
                LogUtilPrintFile.saveLog("MainActivity onDestroy: "+ e,this);
            }
        }
    }

    @NonNull
    @Override
    protected FlutterFragment createFlutterFragment() {
        // The fragment is built here so that the cached-engine and new-engine cases use
        // MyFlutterFragment; an opaque background gives opaque transparency, and anything else
        // gives transparent.
        FlutterActivityLaunchConfigs.BackgroundMode backgroundMode = getBackgroundMode();
        RenderMode renderMode = getRenderMode();
        TransparencyMode transparencyMode =
                backgroundMode == FlutterActivityLaunchConfigs.BackgroundMode.opaque
                        ? TransparencyMode.opaque
                        : TransparencyMode.transparent;
        // The first-draw delay is requested only for surface rendering; texture rendering passes
        // false.
        final boolean shouldDelayFirstAndroidViewDraw = renderMode == RenderMode.surface;
        if (getCachedEngineId() != null) {
            // Reuses the engine stored under the cached ID and, unlike the new-engine branch,
            // passes destroyEngineWithFragment.
            return new FlutterFragment.CachedEngineFragmentBuilder(MyFlutterFragment.class, getCachedEngineId())
                    .renderMode(renderMode)
                    .transparencyMode(transparencyMode)
                    .handleDeeplinking(shouldHandleDeeplinking())
                    .shouldAttachEngineToActivity(shouldAttachEngineToActivity())
                    .destroyEngineWithFragment(shouldDestroyEngineWithHost())
                    .shouldDelayFirstAndroidViewDraw(shouldDelayFirstAndroidViewDraw)
                    .build();
        } else if (getCachedEngineGroupId() != null) {
            // A cached engine group is left to the superclass, so this case does not get
            // MyFlutterFragment from this method.
            return super.createFlutterFragment();
        } else {
            // No cache is configured, so the fragment starts a new engine from the activity's
            // entrypoint, route, bundle path and the shell arguments in the launching Intent.
            return new FlutterFragment.NewEngineFragmentBuilder(MyFlutterFragment.class)
                    .dartEntrypoint(getDartEntrypointFunctionName())
                    .dartLibraryUri(getDartEntrypointLibraryUri())
                    .dartEntrypointArgs(getDartEntrypointArgs())
                    .initialRoute(getInitialRoute())
                    .appBundlePath(getAppBundlePath())
                    .flutterShellArgs(FlutterShellArgs.fromIntent(getIntent()))
                    .handleDeeplinking(shouldHandleDeeplinking())
                    .renderMode(renderMode)
                    .transparencyMode(transparencyMode)
                    .shouldAttachEngineToActivity(shouldAttachEngineToActivity())
                    .shouldDelayFirstAndroidViewDraw(shouldDelayFirstAndroidViewDraw)
                    .build();
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        try {
            return super.dispatchGenericMotionEvent(event);
        } catch (RuntimeException e) {
            if (e.getMessage() != null && e.getMessage().contains("FlutterJNI is not attached to native")) {
                Log.w("kkk", "MainActivity dispatchGenericMotionEvent: FlutterJNI already detached, ignoring error");
                LogUtilPrintFile.saveLog("MainActivity dispatchGenericMotionEvent: FlutterJNI already detached",this);
            } else {
                Log.w("kkk", "MainActivity dispatchGenericMotionEvent: "+e);
                LogUtilPrintFile.saveLog("MainActivity dispatchGenericMotionEvent: "+ e,this);
            }
            // Returning true marks the event as consumed even though dispatch failed, so it is not
            // passed on.
            return true;
        }
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // The channel is bound to the engine passed in, and its handler forwards every call to
        // handleMethodCall.
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                handleMethodCall(call, result);
            }
        });
    }

    private void handleMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "pickSingleImage":
                // pendingResult holds a single reply, so a second pick call is answered at once
                // with PICK_IN_PROGRESS while the first stays pending.
                if (pendingResult != null) {
                    result.error("PICK_IN_PROGRESS", "Previous pick request is still in progress.", null);
                    return;
                }
                pendingResult = result;
                pickSingleImage();
                break;

            case "pickMultipleImages":
                if (pendingResult != null) {
                    result.error("PICK_IN_PROGRESS", "Previous pick request is still in progress.", null);
                    return;
                }
                pendingResult = result;
                // Defaults to 9 when the argument is absent. Example: 9 or 12 selects the limit-9
                // picker, while 3 or 8 selects the limit-5 picker; the legacy fallback sets no
                // limit at all.
                Integer maxCount = call.argument("maxCount");
                pickMultipleImages(maxCount != null ? maxCount : 9);
                break;

            case "isPhotoPickerAvailable":
                // Does not touch pendingResult, so it can be answered during a pick.
                checkPhotoPickerAvailability(result);
                break;

            default:
                // Unknown method names get notImplemented, so the Dart call completes instead of
                // waiting forever.
                result.notImplemented();
        }
    }

    private void pickSingleImage() {
        // TIRAMISU is API 33; older devices use the GET_CONTENT fallback, whose reply arrives in
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickSingleImageLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } else {
            openFallbackPicker();
        }
    }

    private void pickMultipleImages(int maxCount) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(maxCount>=9){
                pickUpToNineImagesLauncher.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            } else {
                pickUpToFiveImagesLauncher.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            }
        } else {
            openFallbackMultiplePicker();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the two legacy request codes; results from the photo-picker launchers
        // arrive through their callbacks.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_IMAGE:
                    // With RESULT_OK but no data or Uri, null is passed on and reported to Dart as
                    // CANCELLED.
                    if (data != null && data.getData() != null) {
                        handleSingleImageResult(data.getData());
                    } else {
                        handleSingleImageResult(null);
                    }
                    break;

                case REQUEST_CODE_PICK_MULTIPLE_IMAGES:
                    List<Uri> uris = new ArrayList<>();
                    if (data != null) {
                        // A multi-selection arrives as ClipData, but a provider returning one item
                        // may set only getData, so both are read; null item Uris are skipped.
                        if (data.getClipData() != null) {
                            // 多选情况
                            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                                Uri uri = data.getClipData().getItemAt(i).getUri();
                                if (uri != null) {
                                    uris.add(uri);
                                }
                            }
                        } else if (data.getData() != null) {
                            // 单选情况
                            uris.add(data.getData());
                        }
                    }
                    handleMultipleImagesResult(uris);
                    break;
            }
        } else if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            // 用户取消选择
            handleSingleImageResult(null);
        } else if (requestCode == REQUEST_CODE_PICK_MULTIPLE_IMAGES) {
            // Any non-OK result for the fallback codes, such as backing out, is reported as a
            // cancellation.
            handleMultipleImagesResult(null);
        }
    }


    // 降级方案：使用传统文件选择器（单选）
    private void openFallbackPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // CATEGORY_OPENABLE limits results to Uris that can be opened as streams, which
        // saveToCache needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    // 降级方案：使用传统文件选择器（多选）
    private void openFallbackMultiplePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Asks for multi-select with no count limit; the provider may still return a single item.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_PICK_MULTIPLE_IMAGES);
    }

    private void handleSingleImageResult(Uri uri) {
        // The pending reply is taken and cleared first, so the next pick is accepted and a later
        // duplicate callback finds null and sends nothing.
        MethodChannel.Result result = pendingResult;
        pendingResult = null;

        if (result != null) {
            if (uri == null) {
                result.error("CANCELLED", "User cancelled image selection", null);
                return;
            }

            try {
                File file = saveToCache(uri);
                // Dart receives the absolute path of the cache copy, not the content Uri.
                result.success(file.getAbsolutePath());
            } catch (Exception e) {
                result.error("FILE_ERROR", "Failed to process image: " + e.getMessage(), null);
            }
        }
    }

    private void handleMultipleImagesResult(List<Uri> uris) {
        MethodChannel.Result result = pendingResult;
        pendingResult = null;

        if (result != null) {
            // A null list and an empty list both mean nothing was chosen.
            if (uris == null || uris.isEmpty()) {
                result.error("CANCELLED", "User cancelled image selection", null);
                return;
            }

            try {
                List<String> paths = new ArrayList<>();
                for (Uri uri : uris) {
                    // Per-image failures are skipped. For example, with 3 Uris and one unreadable,
                    // Dart gets 2 paths; if all fail, the call still succeeds with an empty list.
                    try {
                        File file = saveToCache(uri);
                        paths.add(file.getAbsolutePath());
                    } catch (Exception e) {
                        // 跳过处理失败的图片
                        continue;
                    }
                }
                result.success(paths);
            } catch (Exception e) {
                result.error("FILE_ERROR", "Failed to process images: " + e.getMessage(), null);
            }
        }
    }

    private File saveToCache(Uri uri) throws Exception {
        File cacheDir = getCacheDir();
        // Each copy gets a .jpg name built from the current millisecond, whatever type was picked;
        // a copy made in the same millisecond as an earlier one takes the next free millisecond.
        long stamp = System.currentTimeMillis();
        File file;
        while ((file = new File(cacheDir, "photo_picker_" + stamp + ".jpg")).exists()) stamp++;

        // try-with-resources closes both streams even when copying fails; the exception then
        // reaches the caller.
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(file)) {

            // If the resolver returns no stream, the file FileOutputStream created stays empty and
            // is still returned.
            if (inputStream != null) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
        }

        return file;
    }

    private void checkPhotoPickerAvailability(@NonNull MethodChannel.Result result) {
        // Android 13+ (API 33+) 支持 Photo Picker
        boolean isAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        // Reports true only on API 33 and above, the same check the pick methods use to choose the
        // photo picker.
        result.success(isAvailable);
    }
}
