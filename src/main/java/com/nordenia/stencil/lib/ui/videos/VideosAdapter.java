/*
 * Backs a list of video categories and video resources: swap replaces the rows, and getView binds
 * each row from a ViewHolder, showing a folder or video icon and a thumbnail. Thumbnails not yet
 * in ImageCacheService are loaded on the ThreadPool and handed to ImageCacheListener, which sets
 * them on the UI thread after checking the ImageView tag. On resource rows, the share button sends
 * a JSON share-link request through the messaging service off the main thread. If a reply message
 * comes back, it opens a share chooser with that reply text and the row's thumbnail.
 */
package com.nordenia.stencil.lib.ui.videos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.core.sendresource.entity.Resource;
import com.nordenia.networkbuilder.core.sendresource.entity.ShareAssetLinkRequest;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ItemType;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.utils.Future;
import com.nordenia.stencil.lib.ui.gallery3d.utils.FutureListener;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ImageResourceCacheRequest;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows keep the order given to swap, and item ids are plain positions, so an id does not follow
 * its item across swaps.
 */
public class VideosAdapter extends BaseAdapter {

    private final List<ResourceTreeItem> resources = new ArrayList<>();
    /**
     * Shared by every row; it is built with the resource type's default thumbnail, which rows show
     * while their own thumbnail loads.
     */
    private final ImageCacheService cacheService;
    private final LayoutInflater inflater;
    /**
     * Runs the cache requests for rows whose bitmap was not cached when they were bound.
     */
    private final ThreadPool mThreadPool = new ThreadPool();
    /**
     * Thumbnail results reach the screen only if this is an Activity, because ImageCacheListener
     * casts it to post to the UI thread; it also starts the share chooser.
     */
    private final Context mContext;
    protected final Gson gson = new Gson();
    /**
     * Sender address put into every share request; the fragment passes null here when it could not
     * read the profile.
     */
    private final String mEmailUser;
    private final MessagingModuleManager messagingModuleManager;

    public VideosAdapter(final Context context, final ResourceType type, final String emailUser, MessagingModuleManager messagingModuleManager) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        cacheService = new ImageCacheService(context, type.rDrawableDefaultThumbnailOne);
        mEmailUser = emailUser;
        this.messagingModuleManager = messagingModuleManager;
    }

    /**
     * Copies the entries instead of keeping the caller's list, so later changes to that list don't
     * reach the adapter; null just empties it. The notify call makes the ListView rebind the rows
     * it shows.
     */
    public void swap(final List<ResourceTreeItem> newResources) {
        resources.clear();
        if (newResources != null) {
            resources.addAll(newResources);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return resources.size();
    }

    @Override
    public Object getItem(final int position) {
        return resources.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // A row view is inflated only when no recycled view is offered; its child views are looked
        // up once and kept as the tag, so later binds skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.stencil__layout_item_video, parent, false);

            holder = new ViewHolder();
            holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.img_resource_thumbnail);
            holder.imgType = (ImageView) convertView.findViewById(R.id.img_resource_type);
            holder.name = (TextView) convertView.findViewById(R.id.lab_resource_name);
            holder.share = (ImageView) convertView.findViewById(R.id.img_resource_share);
            holder.imgSend = (ImageView) convertView.findViewById(R.id.img_resource_send);
            holder.linearModules = (LinearLayout) convertView.findViewById(R.id.linear_modules);
            holder.progressBarSend = (ProgressBar) convertView.findViewById(R.id.progressBar_send);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ResourceTreeItem item = (ResourceTreeItem) getItem(position);
        // A new request is built on every bind; getCache only reads what is already cached, and
        // the same request is submitted for loading further down on a miss.
        final ImageResourceCacheRequest cacheRequest = new ImageResourceCacheRequest(mContext, cacheService, item, false);
        final Bitmap bmp = cacheRequest.getCache();


        if (item.type == ItemType.ITEM_CATEGORY) {
            holder.name.setText(item.category.getName());
            holder.imgType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_folder));
            // Category rows hide the module bar that holds the share controls.
            holder.linearModules.setVisibility(View.GONE);
        } else if (item.type == ItemType.ITEM_RESOURCE) {
            // The shown name is custom1 with its first "Name:" removed, e.g. "Name:Intro" becomes
            // "Intro"; a value without that text is shown unchanged.
            final String name = item.resource.getContent().custom1.replaceFirst("Name:", "");
            holder.name.setText(name);
            holder.imgType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_video));
            holder.linearModules.setVisibility(View.VISIBLE);

            // The task below reaches this row's progress bar through this final reference.
            final ViewHolder holderRef;
            holderRef = holder;

            // The listener is set again on every bind of a resource row, so a recycled view always
            // shares the item it currently shows.
            holder.share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    new AsyncTask<Void, Void, String>() {
                        protected void onPreExecute() {
                            super.onPreExecute();
                            holderRef.progressBarSend.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected String doInBackground(final Void... params) {
                            String messageId = null;
                            String message = null;
                            // Current milliseconds reduced modulo 2^32 so the value fits in 32
                            // unsigned bits; it seeds the GUID used as the message id.
                            long time = System.currentTimeMillis() % 4294967296l;
                            messageId = new GUID(time).toString();

                            final List<Resource> list = new ArrayList<>();
                            // The request carries exactly this one resource, an empty recipient
                            // address and no push notification.
                            final Resource resource = new Resource(item);

                            list.add(resource);
                            final ShareAssetLinkRequest shareAssetLinkRequest = new com.nordenia.networkbuilder.core.sendresource.entity.ShareAssetLinkRequest();
                            shareAssetLinkRequest.setFrom(mEmailUser);
                            shareAssetLinkRequest.setFiles(list);
                            shareAssetLinkRequest.setSendPushNotification(false);
                            shareAssetLinkRequest.setToMail("");
                            JSONObject jsonObj = null;
                            // The request is turned into JSON by Gson and parsed back into a
                            // JSONObject; if parsing fails nothing is sent and the task returns
                            // null.
                            try {
                                jsonObj = new JSONObject(gson.toJson(shareAssetLinkRequest));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (jsonObj != null) {
                                final SubscriberMessageVO messageVO = new SubscriberMessageVO();
                                messageVO.setId(messageId);
                                messageVO.setMessageType("QABASELINEShareAssetLinkRequest");
                                messageVO.setTtl(0);
                                messageVO.setMessageEncoding("json");

                                Log.i("ResourceResponse", "Content: " + jsonObj.toString());
                                messageVO.setContent(jsonObj.toString());
                                messageVO.setPostedAt(new Date());
                                try {
                                    // The messaging service must be a MessagingServiceImpl for
                                    // this cast; the staged message's text becomes the task
                                    // result, and a LeapException leaves the result null.
                                    final MessagingServiceImpl messagingService = ((MessagingServiceImpl) messagingModuleManager.getMessagingService());
                                    final StagedMessageVO stagedMessageVO = messagingService.sendMessage(messageVO);
                                    message = stagedMessageVO.getMessage();
                                    Log.i("ResourceResponse", message + " User: " + mEmailUser);
                                } catch (final LeapException e) {
                                    e.printStackTrace();
                                }
                            }

                            return message;
                        }

                        protected void onPostExecute(final String response) {
                            super.onPostExecute(response);
                            // The image stored is the bitmap read from the cache when the row was
                            // bound, and it is stored whether or not a reply came back.
                            final String pathofBmp =
                                    MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bmp, "title", null);
                            // insertImage returns null when the image could not be stored
                            final Uri bmpUri = pathofBmp != null ? Uri.parse(pathofBmp) : null;
                            // The chooser opens only when sending produced a reply; the reply
                            // travels as EXTRA_TEXT and the stored image as EXTRA_STREAM, with
                            // read permission granted to the receiving app.
                            if (response != null) {
                                final Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, response);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                shareIntent.setType("image/*");
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                mContext.startActivity(Intent.createChooser(shareIntent, "Share"));
                            }
                            // The progress bar is hidden on every outcome, including a failed
                            // send.
                            holderRef.progressBarSend.setVisibility(View.GONE);

                        }
                    }.execute();
                }
            });

        }

        // On a miss, the default image is shown immediately and the real one is loaded in the
        // background, where the listener replaces it if the row still shows this item.
        holder.imgThumbnail.setTag(item);
        if (bmp == null) {
            holder.imgThumbnail.setImageBitmap(cacheService.getDefaultImage());
            mThreadPool.submit(cacheRequest, new ImageCacheListener(holder.imgThumbnail, item));
        } else {
            holder.imgThumbnail.setImageBitmap(bmp);
        }

        return convertView;

    }


    /**
     * Holds one row's child views so getView can rebind them without looking them up again.
     */
    private static class ViewHolder {
        ImageView imgThumbnail;
        ImageView imgType;
        TextView name;
        ImageView share;
        ImageView imgSend;
        LinearLayout linearModules;
        ProgressBar progressBarSend;
    }

    /**
     * Bridges a finished background load back to the UI thread and sets the bitmap on the
     * ImageView it was created for, unless the recycled view now shows another item.
     */
    class ImageCacheListener implements Runnable, FutureListener<Bitmap> {
        final ImageView image;
        final ResourceTreeItem item;
        /**
         * Set in onFutureDone before run is posted, so run always reads the finished future.
         */
        private Future<Bitmap> mFuture;

        ImageCacheListener(final ImageView image, final ResourceTreeItem item) {
            this.image = image;
            this.item = item;
        }

        @Override
        public void onFutureDone(final Future<Bitmap> future) {
            mFuture = future;
            // Any exception from posting, such as a context that is not an Activity, is swallowed,
            // and the row keeps the default image.
            try {
                ((Activity) mContext).runOnUiThread(this);
            } catch (final Exception e) {
            }
        }

        @Override
        public void run() {
            // Compares by identity with the tag set in getView; if the view has since been bound
            // to another item, the loaded bitmap is dropped.
            if (image.getTag() == item) {
                image.setImageBitmap(mFuture.get());
            }
        }
    }

}
