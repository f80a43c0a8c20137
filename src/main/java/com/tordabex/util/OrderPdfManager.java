/*
 * Prints or saves an order's PDF once the server confirms that get_order_pdf is allowed. print and
 * download store the order id, context and activity on the shared instance and run an
 * OrderPdfTask. The task calls test_config in the background, then on the main thread either hands
 * the URL to the system DownloadManager (type 1) or fetches the file with Ion into the cache
 * directory (type 2). A finished fetch goes to the system print framework on API 19 and above, or
 * to PrintDialogActivity on older devices. The task, the Ion progress callback and cancelDownload
 * all share one ProgressDialog field, which each new task replaces.
 */
package com.tordabex.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.MainApp;
import com.tordabex.ParentActivity;
import com.tordabex.PrintDialogActivity;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works with order pdf
 */
public class OrderPdfManager {

    /**
     * Created on the first getInstance call; every caller then reads and writes the same fields
     * below.
     */
    static OrderPdfManager instance;
    /**
     * Set by print and download and read later by the task and the fetch, so a newer request
     * overwrites the values an older one still uses.
     */
    Context context;
    Activity activity;
    int orderId;
    /**
     * Created in each OrderPdfTask constructor, then dismissed on denial, on error, on hand-off to
     * DownloadManager, or by cancelDownload when an Ion fetch ends.
     */
    private ProgressDialog progressDialog;
    /**
     * Pending Ion fetch, held from the moment fetchOrderPdf starts it until cancelDownload sets it
     * back to null.
     */
    Future<File> task;

    public static OrderPdfManager getInstance() {
        if (instance == null) {
            instance = new OrderPdfManager();
        }
        return instance;
    }

    /**
     * An orderId of 0 is ignored and leaves every field untouched. The fields are set before the
     * task is built because its constructor reads context to create the dialog. Type 2 selects
     * printing.
     */
    public void print(int orderId, Context context, Activity activity) {
        if (orderId == 0) {
            return;
        }
        this.orderId = orderId;
        this.context = context;
        this.activity = activity;
        new OrderPdfTask(2).execute(new Void[0]);
    }

    /**
     * Same flow as print, but type 1 ends in a DownloadManager request instead of an in-app fetch.
     */
    public void download(int orderId, Context context, Activity activity) {
        if (orderId == 0) {
            return;
        }
        this.orderId = orderId;
        this.context = context;
        this.activity = activity;
        new OrderPdfTask(1).execute(new Void[0]);
    }

    private void fetchOrderPdf(int orderId) {

        // If a fetch is still held and not cancelled, this call cancels it and returns without
        // starting another one; because cancelDownload nulls task, the next call starts a fresh
        // fetch.
        if (task != null && !task.isCancelled()) {
            cancelDownload();
            return;
        }
        QueryParams queryParams = new QueryParams();
        queryParams.put("call_function", "get_order_pdf");
        queryParams.put("order_id", String.valueOf(orderId));

        ServerConnection helper = new ServerConnection();
        helper.setStore(MainApp.getInstance().getCurrentConnection());
        QueryParams params = helper.buildParams(queryParams);

        // The localized order-details title plus the id, so order 42 gives "<title> #42.pdf"; the
        // same name is used for the print job.
        String name = context.getResources().getString(R.string.title_order_details) + " #" + orderId + ".pdf";

        // Stored in the app cache directory, so fetching the same order again overwrites the
        // earlier file.
        String path = context.getCacheDir().getPath();
        final File file = new File(path, name);

        String url = MainApp.getInstance().getCurrentConnection().getFullUrl();

        // The connection URL is used as a format string with a slot for the function name.
        // call_function is removed from params so it is not also appended; the remaining params
        // follow after "&".
        String functionName = params.get("call_function");
        if (functionName != null) {
            params.remove("call_function");
            url = String.format(url, functionName);
        }

        url += "&" + params.toString();
        timber.log.Timber.d("Request print order PDF (ION): " + url);

        // The request times out after 60000 ms. Progress goes to the dialog, and the callback also
        // switches the dialog to a determinate 0 to 100 scale.
        Builders.Any.B loader = Ion.with(context)
                .load(url)
                .setTimeout(60000)
                .progressDialog(progressDialog)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long loaded, long total) {
                        // Percentage of bytes received, e.g. 512 of 2048 bytes gives 25.
                        int progress = (int) (loaded * 100 / total);
                        if (OrderPdfManager.this.progressDialog != null) {
                            OrderPdfManager.this.progressDialog.setIndeterminate(false);
                            OrderPdfManager.this.progressDialog.setMax(100);
                            OrderPdfManager.this.progressDialog.setProgress(progress);
                        }
                    }
                });
        // write streams the response body into file and returns the Future that is kept in task.
        task = loader.write(file)
                .setCallback((e, f) -> {
                    // Both paths call cancelDownload first, which hides the dialog and clears task
                    // before anything else happens.
                    if (task.isCancelled()) {
                        cancelDownload();
                        return;
                    }
                    cancelDownload();

                    // On an error the message is shown in a toast and nothing is printed or
                    // opened.
                    if (e != null) {
                        ((ParentActivity) activity).showToast("2131689910 " + e.getMessage());
                        return;
                    }
                    ((ParentActivity) activity).showToast("File upload complete");

                    String filePath = file.getPath();
                    // The print framework (PrintManager, PrintDocumentAdapter) first exists on API
                    // 19, so older devices pass the file to PrintDialogActivity instead.
                    if (Build.VERSION.SDK_INT >= 19) {
                        printPdf(filePath, name, context);
                    } else {
                        openPdf(filePath, name, context);
                    }
                });
    }

    /**
     * task and progressDialog must both be non-null when this is called.
     */
    private void cancelDownload() {
        task.cancel();
        task = null;
        progressDialog.dismiss();
    }


    /**
     * Builds the same request URL as fetchOrderPdf from this.orderId. The system DownloadManager
     * saves the file to the public Downloads folder, and its notification appears while the
     * download runs and stays after it completes, with no in-app progress.
     */
    private void enqueueDownload(int orderId, Context context, Activity activity) {
        QueryParams queryParams = new QueryParams();
        queryParams.put("call_function", "get_order_pdf");
        queryParams.put("order_id", String.valueOf(this.orderId));

        ServerConnection helper = new ServerConnection();
        helper.setStore(MainApp.getInstance().getCurrentConnection());
        QueryParams params = helper.buildParams(queryParams);

        String name = context.getResources().getString(R.string.title_order_details) + " #" + this.orderId + ".pdf";

        String url = MainApp.getInstance().getCurrentConnection().getFullUrl();

        String functionName = params.get("call_function");
        if (functionName != null) {
            params.remove("call_function");
            url = String.format(url, functionName);
        }
        url += "&" + params.toString();
        timber.log.Timber.d("Request download order info PDF: " + url);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(name);
        request.setTitle(name);

        // Lets the media scanner index the saved PDF so that other apps can list it.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        // get download service and enqueue file
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    /**
     * Wraps the cached PDF in an adapter that copies it unchanged to the print system, so page
     * layout comes from the PDF itself.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void printPdf(final String path, String name, Context context) {
        PrintDocumentAdapter pda = new PrintDocumentAdapter() {
            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                InputStream input = null;
                OutputStream output = null;

                try {
                    input = new FileInputStream(path);
                    output = new FileOutputStream(destination.getFileDescriptor());

                    byte[] buf = new byte[1024];
                    int bytesRead;

                    // Copies 1 KB at a time until read signals end of file.
                    while ((bytesRead = input.read(buf)) > 0) {
                        output.write(buf, 0, bytesRead);
                    }

                    // Reports all pages as written whatever range was asked for, since the whole
                    // file was copied.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

                } catch (IOException e) {
                    timber.log.Timber.e(e);
                    // A failed read or write is logged and reported so the print system can end
                    // the job.
                    callback.onWriteFailed(e.getMessage());
                } finally {
                    // Both streams are closed here whether the copy succeeded or failed.
                    try {
                        if (input != null) {
                            input.close();
                        }
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException e) {
                        timber.log.Timber.e(e);
                    }
                }
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {

                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                // The file path is used as the document name and no page count is set; passing
                // true says the layout changed, so the framework goes on to call onWrite.
                PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(path).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();

                callback.onLayoutFinished(pdi, true);
            }
        };

        // With null attributes, the print dialog starts from its own defaults.
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        printManager.print(name, pda, null);
    }


    /**
     * Passes the file URI with the PDF MIME type to PrintDialogActivity and puts the display name
     * in the "title" extra.
     */
    private void openPdf(String file, String name, Context context) {

        Uri uri = Uri.fromFile(new File(file));
        Intent intent = new Intent(context, PrintDialogActivity.class);
        intent.setDataAndType(uri, "application/pdf");
        intent.putExtra("title", name);
        context.startActivity(intent);
    }

    /**
     * Runs on each menu build. Items are looked up by the fixed ids 134343434 (print, order 1) and
     * 143434343 (save as PDF, order 2); a missing item is created and an existing one is made
     * visible again, so repeated calls never add duplicates.
     */
    public void addMenuItems(Menu menu, Context context) {
        Log.d("MENU ORDER", "Order menu create");

        MenuItem printItem = menu.findItem(134343434);
        MenuItem downloadItem = menu.findItem(143434343);


        if (printItem == null) {
            Log.d("MENU ORDER", "Order menu create print item");
            // Two-pane layouts use the light icon variants.
            int iconId = MainApp.getInstance().isTwoPane() ? R.drawable.ic_print_light : R.drawable.ic_print;
            MenuItem print = menu.add(Menu.NONE, 134343434, 1, MainApp.getInstance().getString(R.string.mi_print_order_details));
            print.setIcon(iconId);
            menu.findItem(134343434).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            Log.d("MENU ORDER", "Order menu visible print item");
            printItem.setVisible(true);
        }

        if (downloadItem == null) {
            Log.d("MENU ORDER", "Order menu create download item");
            int iconId = MainApp.getInstance().isTwoPane() ? R.drawable.ic_download_pdf_light : R.drawable.ic_download_pdf;
            MenuItem download = menu.add(Menu.NONE, 143434343, 2, context.getResources().getString(R.string.mi_save_order_details_as_pdf));
            download.setIcon(iconId);
            menu.findItem(143434343).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            Log.d("MENU ORDER", "Order menu visible download item");
            downloadItem.setVisible(true);
        }
    }

    /**
     * Runs the permission check off the main thread, then on the main thread starts the action
     * that type selects.
     */
    private class OrderPdfTask extends AsyncTask {

        // 1 - download, 2 - print
        int type;

        OrderPdfTask(int type) {
            this.type = type;
            // Runs when print or download creates the task, so every request replaces the
            // manager's progressDialog; for type 2 the message changes to the print text.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.download_preparing));
            if (type == 2) {
                progressDialog.setMessage(context.getResources().getString(R.string.print_preparing));
            }
            // Cancelling the dialog cancels this task and any Ion fetch that is running.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // This cancels the config check and, if a fetch exists, cancels it as well.
                    cancel(true);
                    if (task != null) {
                        task.cancel();
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        /**
         * @param params not used
         * @return server response
         */
        @Override
        protected JSONObject doInBackground(Object[] params) {
            // params is the empty Void array that print and download pass to execute, so the cast
            // holds.
            JSONObject object = (JSONObject) requestConfig((Void[]) params);
            return object;
        }

        /**
         * Runs off the main thread. It asks the server whether get_order_pdf is allowed. As a side
         * effect it stores the returned config as the current connection.
         */
        protected JSONObject requestConfig(Void... params) {
            QueryParams queryParams = new QueryParams();
            queryParams.put("call_function", "test_config");
            queryParams.put("check_permission", "get_order_pdf");

            ServerConnection connection = new ServerConnection();
            connection.setActivity(activity);
            connection.replaceParams(queryParams);
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.setReportResult(true);

            ServerSelection response = connection.execute();
            MainApp.getInstance().setConnection(response.config);

            return response.json;
        }

        @Override
        protected void onPostExecute(Object object) {
            handleResult((JSONObject) object);
        }

        /**
         * Checks run in this order: module 5001 support, then a response that has "test", then
         * permission_granted. A missing or non-zero permission_granted counts as allowed, while 0
         * shows the forbidden toast. A null response, or one without "test", ends at the generic
         * error toast. Download dismisses the dialog before handing off; print keeps it open for
         * the Ion fetch.
         */
        protected void handleResult(JSONObject object) {
            AppUpdateHelper updater = AppUpdateHelper.getInstance();
            // If the module is not supported, processing stops here and the update-required dialog
            // is shown instead.
            if (!updater.isModuleSupported(5001)) {
                progressDialog.dismiss();
                updater.showUpdateRequiredDialog(activity, context, 5001);
                return;
            }
            if ((object != null) && object.has("test")) {
                try {
                    if (object.has("permission_granted")) {
                        int permissionGranted = object.getInt("permission_granted");
                        if (permissionGranted == 0) {
                            progressDialog.dismiss();
                            ((ParentActivity) activity).showToast(activity.getResources().getString(R.string.conn_error_action_forbidden));
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A malformed permission_granted value is logged and then treated as allowed.
                    timber.log.Timber.e(e);
                }
                if (type == 1) {
                    progressDialog.dismiss();
                    enqueueDownload(orderId, context, activity);
                    return;
                }
                if (type == 2) {
                    fetchOrderPdf(orderId);
                    return;
                }
            }
            progressDialog.dismiss();
            ((ParentActivity) activity).showToast(activity.getResources().getString(R.string.some_error_occured));
        }
    }
}
