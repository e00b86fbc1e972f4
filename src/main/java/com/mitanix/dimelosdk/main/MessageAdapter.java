/*
 * Renders a chat conversation in a RecyclerView, one row per Message in the list it was given.
 * getItemViewType classifies each message through resolveRowType, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder calls the holder's bind, then sets row spacing
 * and input bar visibility. The holders share adapter-level helpers: bindDate for the date header,
 * bindAvatar for agent avatars, bindRetry for failed sends and bindTemplate for card content. The
 * actionInProgress and textInputDisabled fields are shared with ItemClickListener and the dismiss
 * callbacks, and the avatar request built on first use is reused afterwards.
 */
package com.mitanix.dimelosdk.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbera.dsi.orangemobile.R;
import app.resources.IdResources;
import app.resources.StringResources;
import app.image.ImageData;
import app.chat.pages.Attachment;
import app.chat.pages.CardAction;
import app.chat.pages.Message;
import app.chat.pages.MessageCard;

import com.mitanix.dimelosdk.main.ThemeFragment.StyleConfig.Padding;
import com.mitanix.dimelosdk.utilities.DMXCollectionPicker.DMXCollectionPicker;
import com.mitanix.dimelosdk.utilities.DMXCollectionPicker.PickerItem;
import com.mitanix.dimelosdk.utilities.DMXCustomLinearLayoutManager;
import com.mitanix.dimelosdk.utilities.DMXShapesImage;
import com.mitanix.dimelosdk.utilities.GeoUtils;
import com.mitanix.dimelosdk.utilities.ScreenUtils;
import com.mitanix.dimelosdk.utilities.TextLinkifier;
import com.mitanix.dimelosdk.utilities.snap.CarouselSnapHelper;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GifTypeRequest;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Row types are small integers: 0 user, 1 agent, 2 system, 3 select shown as the last message, 4
 * template, 5 carousel and 6 rich link. Any message with a location adds 10.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    
    /**
     * Receives every outward action from the rows: opening attachments and links, sending quick
     * replies and card actions, and hiding or showing the input bar. Quick-replies binds also
     * install its closedStateListener.
     */
    final ChatFragment chatFragment;
    /**
     * Every colour, font, size and padding the holders apply comes from here. Most optional fonts
     * and paddings are null-checked, but quickRepliesItemPadding, structuredItemPadding and
     * structuredBodyPadding must be non-null, as must agentMessageBubblePadding when the agent
     * bubble is customised.
     */
    final ThemeFragment.StyleConfig style;
    /**
     * backend loads attachment previews and map pictures, sends retried messages and supplies the
     * cached welcome-message text that system rows and avatars compare against.
     */
    final MitanixController.SdkComponents components;
    /**
     * The adapter keeps the caller's list and reads it on every call, so any change to it must be
     * followed by a RecyclerView notify for the rows to match.
     */
    final List<Message> messages;
    /**
     * May be null. It is run only when row 0 is bound while the list holds two or more messages.
     */
    private final Runnable scrollRunnable;
    /**
     * Built once, from the first bound message that has an avatar attachment while autoScroll is
     * on. After that it is never rebuilt, so every later avatar bind loads the same request.
     */
    private BitmapRequestBuilder avatarRequest;
    /**
     * Replaced on each static-map result and immediately loaded into that result's map view.
     */
    private BitmapRequestBuilder mapRequest;
    /**
     * True while a URL action waits for its dialog to be dismissed, or a tapped item's action waits
     * to be sent. While it is set, header, image and item taps do nothing. Dismiss callbacks, the
     * sent item action and resetActionInProgress clear it.
     */
    boolean actionInProgress;
    /**
     * Copied from a quick-replies card each time such a row is bound, and cleared when one of its
     * replies is tapped. ItemClickListener reads it to mute card taps.
     */
    boolean textInputDisabled;

    public MessageAdapter(ChatFragment chatFragment, MitanixController.SdkComponents components, ThemeFragment.StyleConfig style, List<Message> messages, Runnable scrollRunnable) {
        this.chatFragment = chatFragment;
        this.components = components;
        this.style = style;
        this.messages = messages;
        this.scrollRunnable = scrollRunnable;
    }

    /**
     * Any sender other than "system" or "agent" is a user row (0). For system and agent senders
     * the checks run in order, so a message that is both a select and a template gets 3 when it is
     * last and 4 otherwise.
     */
    private int resolveRowType(Message message) {
        switch (message.sender) {
            case "system":
            case "agent":
                break;
            default:
                return 0;
        }

        // indexOf finds the first equal message, so the last-row test below uses that position.
        int index = messages.indexOf(message);

        // Only the final message can become a quick-replies row. Once another message follows, an
        // older select falls through to the later checks and ends as 1 if none match.
        if (message.isSelect() && index == messages.size() - 1) {
            return 3;
        } else if (message.isTemplate()) {
            return 4;
        } else if (message.isCarousel()) {
            return 5;
        } else if (message.isRichLink()) {
            return 6;
        } else if (message.isSystem()) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Location messages get 10 added to their base type, so they never share a holder type with
     * other rows. For example, a user location message is 0 + 10 = 10.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = messages.get(position);
        int baseType = resolveRowType(message);
        if (message.hasLocation()) {
            return baseType + 10;
        }
        return baseType;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 4 and 6 share the template holder. Every location type, 10 to 16, reaches the
        // default branch, so location messages from any sender use the user location layout.
        switch (viewType) {
            case 0:
                View userView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_user_message, parent, false);
                return new UserMessageHolder(userView);
            case 1:
                View agentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_agent_message, parent, false);
                return new AgentMessageHolder(agentView);
            case 2:
                View systemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_system_message, parent, false);
                return new SystemMessageHolder(systemView);
            case 3:
                View quickRepliesView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_quick_replies_message, parent, false);
                return new QuickRepliesHolder(quickRepliesView);
            case 4:
            case 6:
                View templateView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_agent_template_message, parent, false);
                return new AgentTemplateHolder(templateView);
            case 5:
                View carouselView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_agent_carousel_message, parent, false);
                return new AgentCarouselHolder(carouselView);
            default:
                final View locationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_user_location, parent, false);
                return new LocationMessageHolder(locationView);
        }
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // bind runs before spacing is set. The padding call below replaces only the top padding,
        // keeping whatever left, right and bottom padding the view already has.
        Message message = messages.get(position);
        holder.bind(message, position);
        View itemView = holder.itemView;

        // A switch between user and non-user sender gets the large gap. Consecutive messages on
        // the same side, or row 0, get the small one.
        if (hasSenderChanged(message, position)) {
            itemView.setPadding(itemView.getPaddingLeft(), itemView.getContext().getResources().getDimensionPixelSize(R.dimen.mitanix_list_row_huge_separation), itemView.getPaddingRight(), itemView.getPaddingBottom());
        } else {
            itemView.setPadding(itemView.getPaddingLeft(), itemView.getContext().getResources().getDimensionPixelSize(R.dimen.mitanix_list_row_small_separation), itemView.getPaddingRight(), itemView.getPaddingBottom());
        }

        // With a single message or a null callback nothing runs here.
        if (position == 0 && messages.size() > 1 && scrollRunnable != null) {
            scrollRunnable.run();
        }

        // Binding the last row calls setInputBarHidden(false) unless that row is a select. The
        // closed-thread check below runs afterwards, so for a closed thread its true always wins.
        if (position == messages.size() - 1 && !message.isSelect()) {
            chatFragment.setInputBarHidden(false);
        }
        
        if (message.threadClosed) {
            chatFragment.setInputBarHidden(true);
        }
    }

    /**
     * Returns true only when position is above 0 and exactly one of this message and the previous
     * one is from the user. Examples: agent then user is true, agent then system is false, and row
     * 0 is always false.
     */
    private boolean hasSenderChanged(Message message, int position) {
        Message previousMessage = null;

        if (position != 0) {
            previousMessage = messages.get(position - 1);
        }

        return previousMessage != null && (message.isUser() && !previousMessage.isUser() || !message.isUser() && previousMessage.isUser());
    }

    /**
     * Styles the text of agent-side rows from the agent settings. Only BaseMessageHolder and
     * QuickRepliesHolder are accepted; any other holder fails the cast in the else branch.
     */
    private void applyTextStyle(final MessageViewHolder holder) {
        TextView textView;
        View textPlaceholder;
        boolean isBase = holder instanceof BaseMessageHolder;
        if (isBase) {
            textView = ((BaseMessageHolder) holder).textView;
        } else {
            textView = ((QuickRepliesHolder) holder).textView;
        }
        if (isBase) {
            textPlaceholder = ((BaseMessageHolder) holder).textPlaceholder;
        } else {
            textPlaceholder = ((QuickRepliesHolder) holder).textPlaceholder;
        }
        Padding padding = style.agentMessageBubblePadding;
        // Without agent padding, the placeholder keeps its current padding, which on a reused
        // holder may come from an earlier bind.
        if (padding != null) {
            textPlaceholder.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.messageTextSize);
        textView.setTextColor(style.agentMessageTextColor);
        textView.setLinkTextColor(style.agentMessageTextColor);
        // Typefaces are compared by reference, so the font is reapplied only when the view holds a
        // different object.
        if (style.messageFont != null && textView.getTypeface() != style.messageFont) {
            textView.setTypeface(style.messageFont);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Clears the tap guard from outside; nothing in this adapter calls it.
     */
    void resetActionInProgress() {
        actionInProgress = false;
    }
    
    /**
     * Common base for the top-level row holders. onBindViewHolder calls bind with the message and
     * its adapter position, and bindDate uses that position to find the previous message.
     */
    public abstract static class MessageViewHolder extends RecyclerView.ViewHolder {

        public MessageViewHolder(View view) {
            super(view);
        }

        protected abstract void bind(Message message, int position);

        /**
         * Before Jelly Bean only setBackgroundDrawable exists; later versions use setBackground
         * for the same effect.
         */
        protected void setBackgroundCompat(View view, Drawable drawable) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(drawable);
            } else {
                view.setBackground(drawable);
            }
        }

    }

    /**
     * Holds the views shared by user, agent and system rows: the text bubble, a flipper between
     * loading and loaded attachment content, big and small attachment cells, and the date header.
     * Subclasses call super.bind first and then restyle the bubbles.
     */
    private abstract class BaseMessageHolder extends MessageViewHolder {
        protected final View textPlaceholder;
        protected final TextView textView;
        protected final View progressSpinner;
        protected final TextView dateView;
        protected final TextView hourView;
        protected final LinearLayout dateContainer;
        protected final ViewFlipper attachmentFlipper;
        final LinearLayout gifView;
        final TextView gifLabel;
        final View bigCellView;
        final View smallCellView;
        final View imageBubble;
        final ImageView imageView;
        final CardView imageCard;
        final TextView fileNameView;
        final TextView sizeView;
        final LinearLayout footerView;
        final TextView secondFileName;
        final ImageView reloadImage;
        final ImageView iconView;
        final ImageView secondIcon;
        /**
         * The last bitmap that setImage received with fromCache true; setImage recycles it before
         * showing the next image.
         */
        Bitmap currentBitmap;
        /**
         * Null until the first bind. Afterwards it is the message last bound, which the user row's
         * touch handler reads for coordinates.
         */
        Message message;

        public BaseMessageHolder(View view) {
            super(view);
            textPlaceholder = view.findViewById(IdResources.text_placeholder);
            textView = view.findViewById(IdResources.text);
            attachmentFlipper = view.findViewById(IdResources.attachment_layout);
            bigCellView = view.findViewById(IdResources.big_cell_view);
            smallCellView = view.findViewById(IdResources.small_cell_view);
            imageBubble = view.findViewById(IdResources.image_bubble_background);
            imageView = view.findViewById(IdResources.image);
            imageCard = view.findViewById(IdResources.card_view_image);
            reloadImage = view.findViewById(IdResources.reload_image);
            // Content descriptions are looked up by key through MitanixController once per holder,
            // with a string resource passed alongside the key.
            imageView.setContentDescription(MitanixController.getInstance().getStringFromKey(imageView.getContext(), "attachment_img", StringResources.rc_attachment_img));
            reloadImage.setContentDescription(MitanixController.getInstance().getStringFromKey(imageView.getContext(), "reload_img", StringResources.rc_reload_img));
            progressSpinner = view.findViewById(IdResources.progress_spinner);
            dateView = view.findViewById(IdResources.date);
            hourView = view.findViewById(IdResources.hour);
            dateContainer = view.findViewById(IdResources.date_container);
            fileNameView = view.findViewById(IdResources.file_name);
            gifView = view.findViewById(IdResources.gif_view);
            gifLabel = view.findViewById(IdResources.gif_label);
            // The bold asset font is loaded for every new holder. Typeface.createFromAsset throws
            // if the asset is missing, so holder creation would fail.
            Typeface boldTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "TrebuchetBold.ttf");
            gifLabel.setTypeface(boldTypeface);
            // When the agent bubble is customised, the GIF label's bottom margin becomes the agent
            // bubble's bottom padding minus 8 px. For example, a padding of 20 gives a margin of
            // 12. That padding must be non-null on this path.
            if (!style.isAgentMessage()) {
                LinearLayout.LayoutParams gifLabelLayoutParams = (LinearLayout.LayoutParams) gifLabel.getLayoutParams();
                gifLabelLayoutParams.setMargins(0, 0, 0, style.agentMessageBubblePadding.bottom - 8);
                gifLabel.setLayoutParams(gifLabelLayoutParams);
            }
            secondFileName = view.findViewById(IdResources.second_file_name);
            sizeView = view.findViewById(IdResources.size);
            footerView = view.findViewById(IdResources.footerView);
            iconView = view.findViewById(IdResources.icon);
            secondIcon = view.findViewById(IdResources.second_icon);
            this.message = null;
        }

        /**
         * The previously kept bitmap is recycled first. The new one is kept only when it came from
         * cache, so the following call recycles it in turn.
         */
        private void setImage(Bitmap bitmap, ImageView imageView, boolean fromCache, boolean animated) {
            if (currentBitmap != null) {
                currentBitmap.recycle();
                currentBitmap = null;
            }

            if (fromCache) {
                currentBitmap = bitmap;
            }

            imageView.setImageBitmap(bitmap);
        }

        /**
         * Shows a loaded or placeholder bitmap in the big cell. With a bitmap, the image and
         * footer take sizes from its width and height. With null, their sizes stay as they were,
         * but the flipper still switches to the loaded child and the spinner is hidden.
         */
        private void showBitmap(Bitmap bitmap, boolean fromCache, boolean animated) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            ViewGroup.LayoutParams footerParams = footerView.getLayoutParams();
            ViewGroup.LayoutParams bubbleParams = imageBubble.getLayoutParams();
            if (bitmap != null) {
                setImage(bitmap, imageView, fromCache, animated);

                applySize(params, bitmap.getWidth(), bitmap.getHeight(), true);
                applySize(footerParams, bitmap.getWidth(), bitmap.getHeight(), false);
            }

            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            footerView.setLayoutParams(footerParams);
            attachmentFlipper.setDisplayedChild(1);
            progressSpinner.setVisibility(View.GONE);
            bubbleParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            bubbleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageBubble.setLayoutParams(bubbleParams);
        }

        /**
         * Landscape or square sizes use the maximum bubble width with wrapped height; portrait
         * sizes use the fixed attachment height with wrapped width. Example: 800×600 gets the max
         * width, and 600×800 gets the fixed height.
         */
        private void applySize(ViewGroup.LayoutParams params, int width, int height, boolean isImage) {
            if (width >= height) {
                params.width = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.mitanix_message_bubble_max_width);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else if (width < height) {
                params.height = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_attachment_height);
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        /**
         * Sizes the image from the attachment's metadata, where imageSize[0] is the width and
         * imageSize[1] the height. Without metadata only the height is set to the fixed attachment
         * height, and the width keeps its previous value.
         */
        private void applyAttachmentSize(final Attachment attachment) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            ViewGroup.LayoutParams bubbleParams = imageBubble.getLayoutParams();
            if (attachment.imageSize != null) {
                applySize(params, attachment.imageSize[0], attachment.imageSize[1], true);
            } else {
                params.height = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_attachment_height);
            }
            bubbleParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            bubbleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageView.setLayoutParams(params);
            imageBubble.setLayoutParams(bubbleParams);
        }

        /**
         * Image attachments load into the big cell. PDFs and videos with a preview URL load their
         * preview. Anything else shows a small cell with its icon and no load. The footer starts
         * visible and image attachments hide it again.
         */
        private void bindAttachments(Message message) {
            footerView.setVisibility(View.VISIBLE);
            for (final Attachment attachment : message.attachments.getAttachments()) {
                String sizeString;
                // NumberFormat.getInstance follows the device locale, so the decimal separator
                // varies. At most two fraction digits are kept.
                NumberFormat numberFormat = NumberFormat.getInstance();
                numberFormat.setMaximumFractionDigits(2);

                // 1048576 is 1024 × 1024. Example: 1572864 bytes shows as 1.5 with the megabyte
                // label, 1234567 as 1.18, and 2048 bytes as 2 with the kilobyte label.
                if (attachment.length >= 1048576L) {
                    sizeString = numberFormat.format(attachment.length / 1024.0 / 1024.0) + " " + itemView.getContext().getResources().getString(StringResources.rc_attachment_size_label_megabyte_unit);
                } else {
                    sizeString = numberFormat.format(attachment.length / 1024.0) + " " + itemView.getContext().getResources().getString(StringResources.rc_attachment_size_label_kilobyte_unit);
                }

                secondFileName.setText(attachment.fileName);
                sizeView.setText(sizeString);
                // The large and file-only cells show name and size together. secondFileName and
                // sizeView show them separately in the small cell.
                fileNameView.setText(attachment.fileName + " - " + sizeString);
                fileNameView.setVisibility(View.VISIBLE);
                iconView.setImageResource(attachment.icon);

                // The click handler is set before the load starts, so the image can be opened
                // while it is still loading. onResult sets the same handler again.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chatFragment.openAttachment(v, attachment);
                    }
                });


                ChatManager.PictureCallback callback;
                // Images show the GIF badge only for GIFs and use the big cell. The file name line
                // and the footer are hidden for them.
                if (attachment.isImage()) {

                    if (attachment.isGif()) {
                        gifView.setVisibility(View.VISIBLE);
                    } else {
                        gifView.setVisibility(View.GONE);
                    }
                    fileNameView.setVisibility(View.GONE);
                    bigCellView.setVisibility(View.VISIBLE);
                    smallCellView.setVisibility(View.GONE);
                    footerView.setVisibility(View.GONE);

                    // onEmpty flips back to the loading child. onResult sizes the image from
                    // attachment metadata rather than from the decoded bitmap, and keeps the
                    // spinner and type icon visible until message.synced is true.
                    callback = new ChatManager.PictureCallback() {
                        @Override
                        public void onQueued() {

                        }

                        @Override
                        public void onEmpty() {
                            attachmentFlipper.setDisplayedChild(0);
                        }

                        @Override
                        public void onResult(ImageData image, boolean fromCache) {
                            applyAttachmentSize(attachment);
                            // fromCache decides whether setImage keeps this bitmap for later
                            // recycling.
                            setImage(image.bitmap, imageView, fromCache, !message.synced);

                            attachmentFlipper.setDisplayedChild(1);
                            progressSpinner.setVisibility(message.synced ? View.GONE : View.VISIBLE);
                            iconView.setVisibility(message.synced ? View.GONE : View.VISIBLE);
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    chatFragment.openAttachment(v, attachment);
                                }
                            });

                        }

                        @Override
                        public void onError(MessagingApi.ApiError error) {

                        }
                    };
                } else {
                    // Only a non-null preview URL on a PDF or video gets a preview load. Any other
                    // non-image file goes to the small cell.
                    if ((attachment.previewUrl != null) && (attachment.isPdf() || attachment.isVideo())) {
                        callback = new ChatManager.PictureCallback() {
                            @Override
                            public void onQueued() {

                            }

                            @Override
                            public void onEmpty() {
                                // With an empty or failed preview, a placeholder drawable fills
                                // the big cell instead of leaving the spinner.
                                bigCellView.setVisibility(View.VISIBLE);
                                smallCellView.setVisibility(View.GONE);

                                Bitmap placeholder = BitmapFactory.decodeResource(itemView.getContext().getResources(), R.drawable.placeholder);
                                // The placeholder is passed with fromCache true, so setImage keeps
                                // it and recycles it when the next image arrives.
                                showBitmap(placeholder, true, true);
                            }

                            @Override
                            public void onResult(ImageData image, boolean fromCache) {
                                attachmentFlipper.setDisplayedChild(1);
                                progressSpinner.setVisibility(message.synced ? View.GONE : View.VISIBLE);
                                bigCellView.setVisibility(View.VISIBLE);
                                smallCellView.setVisibility(View.GONE);
                                showBitmap(image.bitmap, fromCache, !message.synced);
                            }

                            @Override
                            public void onError(MessagingApi.ApiError error) {
                                bigCellView.setVisibility(View.VISIBLE);
                                smallCellView.setVisibility(View.GONE);

                                Bitmap placeholder = BitmapFactory.decodeResource(itemView.getContext().getResources(), R.drawable.placeholder);
                                showBitmap(placeholder, true, true);
                            }
                        };
                    } else {
                        // Files without a preview show their icon in the small cell, which opens
                        // the attachment on tap.
                        bigCellView.setVisibility(View.GONE);
                        smallCellView.setVisibility(View.VISIBLE);
                        setSecondIcon(attachment.icon);
                        attachmentFlipper.setDisplayedChild(1);
                        progressSpinner.setVisibility(View.GONE);
                        smallCellView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                chatFragment.openAttachment(v, attachment);
                            }
                        });
                        // Skips the image load below, since there is no callback for this case.
                        continue;
                    }
                }
                // Only image attachments and previewable PDFs or videos reach this call, each with
                // the callback built for it above.
                components.backend.loadMessageImage(message, attachment, itemView.getContext(), callback);
            }
        }

        /**
         * Tints the small-cell icon black. LightingColorFilter multiplies each RGB channel by zero
         * and adds zero, while alpha is kept, so the icon's shape remains.
         */
        private void setSecondIcon(int icon) {
            int colorLess = 0xFF000000;
            ColorFilter colorFilter = new LightingColorFilter(colorLess, colorLess);
            secondIcon.setColorFilter(colorFilter);
            secondIcon.setImageResource(icon);
        }

        @Override
        protected void bind(Message message, int position) {
            this.message = message;
            // An empty text hides the bubble; the text view keeps its previous content but is not
            // visible.
            if (message.text.isEmpty()) {
                textPlaceholder.setVisibility(View.GONE);
            } else {
                textPlaceholder.setVisibility(View.VISIBLE);
                textView.setText(message.text);
                // TextLinkifier runs on the view after the text is set, turning detected links
                // into clickable spans.
                new TextLinkifier().linkifyAsync(textView);
            }

            // Messages without attachments hide the whole flipper, so stale attachment views from
            // a reused holder do not show.
            if (message.isAttached()) {
                attachmentFlipper.setVisibility(View.VISIBLE);
                bindAttachments(message);
            } else {
                attachmentFlipper.setVisibility(View.GONE);
            }

            bindDate(message, dateView, hourView, dateContainer, position);
        }
    }

    /**
     * User row. It adds send-status indicators (a spinner and error icon beside text, another
     * error icon for attachments), the user bubble style, and a map tap for tracked locations.
     */
    private class UserMessageHolder extends BaseMessageHolder implements View.OnTouchListener {
        final ImageView textErrorIcon;
        final ImageView imageErrorIcon;
        final View spinnerView;

        public UserMessageHolder(View view) {
            super(view);
            spinnerView = view.findViewById(IdResources.mitanix_user_row_spinner);
            textErrorIcon = view.findViewById(IdResources.mitanix_user_text_message_error_icon);
            imageErrorIcon = view.findViewById(IdResources.mitanix_user_image_message_error_icon);
            // mutate gives this view its own drawable state, so the colour filter does not reach
            // other views built from the same resource.
            Drawable textErrorDrawable = textErrorIcon.getDrawable();
            textErrorDrawable.mutate();
            textErrorDrawable.setColorFilter(style.errorIconColor, PorterDuff.Mode.SRC_IN);
            Drawable imageErrorDrawable = imageErrorIcon.getDrawable();
            imageErrorDrawable.mutate();
            imageErrorDrawable.setColorFilter(style.errorIconColor, PorterDuff.Mode.SRC_IN);
        }

        private void applyUserAttachmentBubble(Message message) {
            GradientDrawable drawable;
            float radius;
            if (style.isUserAttachment()) {
                // With the default user attachment style, the bubble uses its resource drawable
                // and the image card gets 20 dp corners, for example 40 px at density 2.0.
                imageBubble.setBackgroundResource(R.drawable.rc_attachment_bubble);
                drawable = (GradientDrawable) imageBubble.getBackground();
                imageBubble.setBackground(drawable);
                radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, imageCard.getResources().getDisplayMetrics());
            } else {
                // With a custom style, the image gets the default margin on every side and square
                // corners.
                RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                imageLayoutParams.setMargins(imageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                        imageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                        imageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                        imageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin));
                imageView.setLayoutParams(imageLayoutParams);
                radius = 0.0F;
            }
            imageCard.setRadius(radius);
            // The style's attachment bubble is then set as the background in both cases, and its
            // padding is applied only when configured.
            setBackgroundCompat(imageBubble, style.getUserAttachmentBubble(itemView.getContext()));
            if (style.userAttachmentBubblePadding != null) {
                imageBubble.setPadding(style.userAttachmentBubblePadding.left,
                        style.userAttachmentBubblePadding.top,
                        style.userAttachmentBubblePadding.right,
                        style.userAttachmentBubblePadding.bottom);
            }
        }

        /**
         * With the default user style, the bubble drawable is tinted with userBubbleColor;
         * otherwise the style supplies the whole background. Font, padding, size and colours
         * follow.
         */
        private void applyUserTextBubble(Message message) {
            if (style.isUserMessage()) {
                textPlaceholder.setBackgroundResource(R.drawable.rc_user_message_bubble);
                // The bubble resource must inflate to a GradientDrawable, or this cast fails.
                GradientDrawable drawable = (GradientDrawable) textPlaceholder.getBackground();
                drawable.setColor(style.userBubbleColor);
                textPlaceholder.setBackground(drawable);
            } else {
                setBackgroundCompat(textPlaceholder, style.getUserBubble(itemView.getContext()));
            }

            if (style.messageFont != null && textView.getTypeface() != style.messageFont) {
                textView.setTypeface(style.messageFont);
            }
            if (style.userMessageBubblePadding != null) {
                Padding padding = style.userMessageBubblePadding;
                textPlaceholder.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.messageTextSize);
            textView.setTextColor(style.userMessageTextColor);
            textView.setLinkTextColor(style.userMessageTextColor);
        }

        @Override
        protected void bind(Message message, int position) {
            super.bind(message, position);
            // Listeners are set or cleared on every bind because holders are reused; without the
            // null branch a recycled row would still open the map.
            if (message.isTracked()) {
                message.text = message.location.toString();
                textView.setOnTouchListener(this);
            } else {
                textView.setOnTouchListener(null);
            }

            if (message.isAttached()) {
                applyUserAttachmentBubble(message);
            }

            // Empty text means an attachment-only message, so the image indicators are used and
            // the text indicators hidden; otherwise it is the reverse. In both cases a dirty
            // message shows the error icon with retry, and a clean one shows the spinner until
            // synced.
            if (message.text.isEmpty()) {
                if (message.dirty) {
                    progressSpinner.setVisibility(View.GONE);
                    imageErrorIcon.setVisibility(View.VISIBLE);
                    // The retry dialog later shows this spinner again and hides the icon while
                    // resending.
                    bindRetry(message, imageErrorIcon, progressSpinner);
                } else {
                    progressSpinner.setVisibility(message.synced ? View.GONE : View.VISIBLE);
                    imageErrorIcon.setVisibility(View.GONE);
                }

                spinnerView.setVisibility(View.GONE);
                textErrorIcon.setVisibility(View.GONE);
            } else {
                if (message.dirty) {
                    spinnerView.setVisibility(View.GONE);
                    textErrorIcon.setVisibility(View.VISIBLE);
                    bindRetry(message, textErrorIcon, spinnerView);
                } else {
                    spinnerView.setVisibility(message.synced ? View.GONE : View.VISIBLE);
                    textErrorIcon.setVisibility(View.GONE);
                }

                imageErrorIcon.setVisibility(View.GONE);

                // The text bubble is styled only when there is text to show.
                applyUserTextBubble(message);
            }
        }

        /**
         * Consumes every touch on the text and opens the map when the touch is released.
         * resolveActivity is checked first, so nothing starts when no installed app handles geo
         * URIs.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Builds a geo query with the coordinates and the address as a label. For lat 48.85,
            // lng 2.35 and address "Main St" the URI is "geo:0,0?q=48.85,2.35(Main St)".
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + message.location.lat + "," + message.location.lng + "(" + message.location.address + ")");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            if (event.getAction() == MotionEvent.ACTION_UP && mapIntent.resolveActivity(textView.getContext().getPackageManager()) != null) {
                textView.getContext().startActivity(mapIntent);
            }
            return true;
        }
    }

    /**
     * Agent row. It adds an agent name and time line, agent bubble and attachment styling, and the
     * avatar.
     */
    private class AgentMessageHolder extends BaseMessageHolder {

        protected final TextView agentName;
        protected final TextView hourTextView;
        protected final ImageView avatarImage;
        protected final CardView avatarContainer;

        public AgentMessageHolder(View view) {
            super(view);
            agentName = view.findViewById(IdResources.agent_name);
            hourTextView = view.findViewById(IdResources.hour_text_view);
            avatarImage = view.findViewById(IdResources.avatar_img);
            avatarContainer = view.findViewById(IdResources.avatar_img_container);
        }

        @Override
        protected void bind(Message message, int position) {
            super.bind(message, position);

            // The name and time appear only for a non-empty userName. message.date is in seconds,
            // hence the multiplication by 1000 for Date.
            if (message.userName != null && !message.userName.equals("")) {
                agentName.setVisibility(View.VISIBLE);
                agentName.setText(message.userName);
                agentName.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.agentNameTextSize);
                agentName.setTextColor(style.agentNameColor);
                hourTextView.setVisibility(View.VISIBLE);
                java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
                hourTextView.setText(timeFormat.format(new Date(message.date * 1000)));
                hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.hourTimeTextSize);
                hourTextView.setTextColor(style.agentTimeColor);
            } else {
                agentName.setVisibility(View.GONE);
                hourTextView.setVisibility(View.GONE);
            }

            if (style.agentNamePadding != null) {
                agentName.setPadding(style.agentNamePadding.left,
                        style.agentNamePadding.top,
                        style.agentNamePadding.right,
                        style.agentNamePadding.bottom);
            }

            if (style.agentTimePadding != null) {
                hourTextView.setPadding(style.agentTimePadding.left,
                        style.agentTimePadding.top,
                        style.agentTimePadding.right,
                        style.agentTimePadding.bottom);
            }

            if (message.isAttached()) {
                // With the default agent attachment style, the card has 20 dp corners and the
                // style's bubble colour. Otherwise it gets default margins, square corners and a
                // colour of 0, which is fully transparent.
                if (style.isAgentAttachment()) {
                    imageCard.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, imageCard.getResources().getDisplayMetrics()));
                    imageCard.setCardBackgroundColor(style.getAgentAttachmentBubbleColor());
                } else {
                    RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    imageLayoutParams.setMargins(imageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                            imageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                            imageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin),
                            imageView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_image_default_margin));
                    imageView.setLayoutParams(imageLayoutParams);
                    imageCard.setRadius(0);
                    imageCard.setCardBackgroundColor(0);
                }

                // The style's attachment bubble is the background in both cases, and padding is
                // applied only when configured.
                setBackgroundCompat(imageBubble, style.getAgentAttachmentBubble(itemView.getContext()));

                if (style.agentAttachmentBubblePadding != null) {
                    imageBubble.setPadding(style.agentAttachmentBubblePadding.left,
                            style.agentAttachmentBubblePadding.top,
                            style.agentAttachmentBubblePadding.right,
                            style.agentAttachmentBubblePadding.bottom);
                }
            }

            // TEXT BUBBLE
            if (style.isAgentMessage()) {
                // The default agent bubble drawable is tinted with agentBubbleColor. A custom
                // style supplies the whole background.
                textPlaceholder.setBackgroundResource(R.drawable.rc_agent_message_bubble);
                GradientDrawable drawable = (GradientDrawable) textPlaceholder.getBackground();
                drawable.setColor(style.agentBubbleColor);
                textPlaceholder.setBackground(drawable);
            } else {
                setBackgroundCompat(textPlaceholder, style.getAgentBubble(itemView.getContext()));
            }

            // applyTextStyle runs after the background is set, and applies agent padding, size and
            // colours to the text.
            applyTextStyle(this);

            if (style.agentNameFont != null && agentName.getTypeface() != style.agentNameFont) {
                agentName.setTypeface(style.agentNameFont);
            }
            if (style.agentTimeFont != null && hourTextView.getTypeface() != style.agentTimeFont) {
                hourTextView.setTypeface(style.agentTimeFont);
            }

            // A 4 dp gap separates the attachment from the text only when both are present;
            // otherwise the flipper has no padding.
            if (message.isAttached() && !(message.text.isEmpty())) {
                attachmentFlipper.setPadding(0, ScreenUtils.dpToPx(itemView.getContext(), 4), 0, 0);
            } else {
                attachmentFlipper.setPadding(0, 0, 0, 0);
            }

            bindAvatar(message, this);
        }
    }

    /**
     * System row. It is also used for the welcome message, which is centred and drawn without a
     * bubble, date or time.
     */
    private class SystemMessageHolder extends BaseMessageHolder {

        protected final LinearLayout rowRoot;
        protected final RelativeLayout parentContainer;
        protected final TextView agentNameView;
        protected final TextView hourTextView;
        protected final ImageView avatarImage;
        protected final CardView avatarContainer;

        public SystemMessageHolder(View view) {
            super(view);
            rowRoot = view.findViewById(IdResources.row_root);
            parentContainer = view.findViewById(IdResources.parent_container);
            agentNameView = view.findViewById(IdResources.agent_name);
            // The agent name view is hidden once here; bind never shows it.
            agentNameView.setVisibility(View.GONE);
            hourTextView = view.findViewById(IdResources.hour_text_view);
            LinearLayout.LayoutParams hourLayoutParams = (LinearLayout.LayoutParams) hourTextView.getLayoutParams();
            hourLayoutParams.setMargins(0, 0, 0, 0);
            hourTextView.setLayoutParams(hourLayoutParams);
            avatarImage = view.findViewById(IdResources.avatar_img);
            avatarContainer = view.findViewById(IdResources.avatar_img_container);
        }

        @Override
        protected void bind(Message message, int position) {
            super.bind(message, position);

            hourTextView.setText(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new Date(message.date * 1000)));
            hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.hourTimeTextSize);
            hourTextView.setTextColor(style.agentTimeColor);

            if (style.agentTimePadding != null) {
                Padding padding = style.agentTimePadding;
                hourTextView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            }

            ViewGroup.LayoutParams layoutParams = rowRoot.getLayoutParams();
            LinearLayout.LayoutParams messageLayoutParams = (LinearLayout.LayoutParams) textPlaceholder.getLayoutParams();
            // A system message whose text equals the cached welcome message is treated as the
            // welcome row. Any other system text gets the normal bubble layout.
            if (message.text.equals(components.backend.getCacheStore().getWelcomeMessage())) {

                parentContainer.setGravity(Gravity.CENTER);
                // Resource id 0 removes the bubble background.
                textPlaceholder.setBackgroundResource(0);
                messageLayoutParams.gravity = Gravity.CENTER;
                messageLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                // The row and the text placeholder fill the available height, so the welcome text
                // sits centred.
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                hourTextView.setVisibility(View.GONE);
                dateContainer.setVisibility(View.GONE);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(style.welcomeMessageTextColor);
            } else {
                parentContainer.setGravity(Gravity.START);
                messageLayoutParams.gravity = Gravity.START;
                messageLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                hourTextView.setVisibility(View.VISIBLE);
                dateContainer.setVisibility(View.VISIBLE);
                // Normal system rows restore start gravity and wrapped height, undoing a
                // welcome-row bind on a reused holder.
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                textView.setTextColor(style.systemMessageTextColor);

                if (style.isSystemMessage()) {
                    textPlaceholder.setBackgroundResource(R.drawable.rc_agent_message_bubble);
                    GradientDrawable drawable = (GradientDrawable) textPlaceholder.getBackground();
                    drawable.setColor(style.systemBubbleColor);
                    textPlaceholder.setBackground(drawable);
                } else {
                    setBackgroundCompat(textPlaceholder, style.getSystemBubble(itemView.getContext()));
                }
            }

            // Both branches change these parameter objects in place, so they are reapplied here
            // for the layout to pick up the new values.
            textPlaceholder.setLayoutParams(messageLayoutParams);
            rowRoot.setLayoutParams(layoutParams);

            // The attachment padding goes to the attachment bubble and the message padding to the
            // text placeholder.
            if (message.isAttached()) {
                // The card gets 20 dp corners with the default system attachment style and square
                // corners otherwise.
                imageCard.setRadius(style.isSystemAttachment() ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, imageCard.getResources().getDisplayMetrics()) : 0);
                setBackgroundCompat(imageBubble, style.getSystemAttachmentBubble(itemView.getContext()));

                if (style.systemAttachmentBubblePadding != null) {
                    imageBubble.setPadding(style.systemAttachmentBubblePadding.left,
                            style.systemAttachmentBubblePadding.top,
                            style.systemAttachmentBubblePadding.right,
                            style.systemAttachmentBubblePadding.bottom);
                }
            }

            if (style.systemMessageBubblePadding != null) {
                textPlaceholder.setPadding(style.systemMessageBubblePadding.left,
                        style.systemMessageBubblePadding.top,
                        style.systemMessageBubblePadding.right,
                        style.systemMessageBubblePadding.bottom);
            }

            // System rows use their own text size. welcomeMessageFont, when set, applies to every
            // system row, not only the welcome one.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.systemMessageTextSize);
            textView.setLinkTextColor(style.systemMessageTextColor);

            if (style.welcomeMessageFont != null && textView.getTypeface() != style.welcomeMessageFont) {
                textView.setTypeface(style.welcomeMessageFont);
            }

            bindAvatar(message, this);
        }
    }

    /**
     * Quick-replies row, used only for a select message that is currently last. It shows a picker
     * of the card's actions and controls the input bar through textInputDisabled.
     */
    private class QuickRepliesHolder extends MessageViewHolder {

        protected final View textPlaceholder;
        protected final TextView textView;
        protected final TextView dateView;
        protected final TextView hourView;
        protected final LinearLayout dateContainer;
        protected final DMXCollectionPicker quickReplies;
        protected final ImageView avatarImage;
        protected final CardView avatarContainer;

        public QuickRepliesHolder(View view) {
            super(view);
            textPlaceholder = view.findViewById(IdResources.text_placeholder);
            textView = view.findViewById(IdResources.text);
            dateView = view.findViewById(IdResources.date);
            hourView = view.findViewById(IdResources.hour);
            dateContainer = view.findViewById(IdResources.date_container);
            quickReplies = view.findViewById(IdResources.quick_replies);
            // The picker is styled once per holder from the config; quickRepliesItemPadding must
            // be non-null.
            quickReplies.setTextSize(style.quickRepliesTextSize);
            quickReplies.setTextColor(style.quickRepliesTextColor);
            quickReplies.setSelectedTextColor(style.quickRepliesTappedTextColor);
            quickReplies.setBorderWidth(style.quickRepliesBorderWidth);
            quickReplies.setBorderColor(style.quickRepliesBorderColor);
            quickReplies.setSelectedBorderColor(style.quickRepliesTappedBorderColor);
            quickReplies.setLayoutBackgroundColorNormal(style.quickRepliesBackgroundColor);
            quickReplies.setLayoutBackgroundColorPressed(style.quickRepliesTappedBackgroundColor);
            quickReplies.setItemHorizontalMargin(style.quickRepliesHorizontalSpacing);
            quickReplies.setItemVerticalMargin(style.quickRepliesVerticalSpacing);
            quickReplies.setTextPaddingLeft(style.quickRepliesItemPadding.left);
            quickReplies.setTextPaddingRight(style.quickRepliesItemPadding.right);
            quickReplies.setTextPaddingTop(style.quickRepliesItemPadding.top);
            quickReplies.setTextPaddingBottom(style.quickRepliesItemPadding.bottom);
            quickReplies.setTextFont(style.quickRepliesFont);
            avatarImage = view.findViewById(IdResources.avatar_img);
            avatarContainer = view.findViewById(IdResources.avatar_img_container);
        }

        @Override
        protected void bind(final Message message, final int position) {
            List<PickerItem> items = new ArrayList<>();
            // card.structuredContentItems must be non-null. The picker items keep the same order,
            // so the index from a click maps straight back into card.structuredContentItems.
            for (CardAction action : message.structuredContent.singleCard.structuredContentItems) {
                items.add(new PickerItem(action.uuid, action.title));
            }
            // isStructuredMessageCenterItems centres the choices; otherwise they align right.
            quickReplies.setGravity(message.structuredContent.singleCard.isStructuredMessageCenterItems ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT);
            quickReplies.setItems(items);
            quickReplies.setOnItemClickListener(new DMXCollectionPicker.OnItemClickListener() {
                @Override
                public void onItemClick(PickerItem item, int index) {
                    CardAction action = message.structuredContent.singleCard.structuredContentItems.get(index);
                    action.inReplyToUuid = message.uuid;
                    // The tapped action is tagged with this message's uuid and sent. After that
                    // the input bar is shown and textInputDisabled is cleared, whatever the card's
                    // setting.
                    quickReplies.setEnabled(false);
                    chatFragment.sendQuickReply(action);
                    textInputDisabled = false;
                    chatFragment.setInputBarHidden(false);
                    quickReplies.resetSelection();
                }
            });

            // Each bind copies this card's isTextInputDisabled into the adapter field and passes it
            // to setInputBarHidden.
            textInputDisabled = message.structuredContent.singleCard.isTextInputDisabled;
            // Hiding the bar here happens before onBindViewHolder's last-row check, which skips
            // select rows, so this value stands unless the thread is closed.
            chatFragment.setInputBarHidden(textInputDisabled);
            if (message.text.isEmpty()) {
                textPlaceholder.setVisibility(View.GONE);
            } else {
                textPlaceholder.setVisibility(View.VISIBLE);
                textView.setText(message.text);
                new TextLinkifier().linkifyAsync(textView);
            }

            bindDate(message, dateView, hourView, dateContainer, position);

            if (style.isAgentMessage()) {
                textPlaceholder.setBackgroundResource(R.drawable.rc_agent_message_bubble);
                GradientDrawable drawable = (GradientDrawable) textPlaceholder.getBackground();
                drawable.setColor(style.agentBubbleColor);
                textPlaceholder.setBackground(drawable);
            } else {
                setBackgroundCompat(textPlaceholder, style.getAgentBubble(itemView.getContext()));
            }
          
            bindAvatar(message, this);

            applyTextStyle(this);

            // The fragment keeps one listener, so each bind replaces it and only the most recently
            // bound quick-replies row reacts to closed-state changes.
            chatFragment.closedStateListener = new ChatFragment.ClosedStateListener() {
                @Override
                public void onClosedStateChanged(boolean closed) {
                    quickReplies.setVisibility(closed ? View.GONE : View.VISIBLE);
                }
            };
        }
    }

    /**
     * Template row for a single card, also used for rich links. It shows the agent name and time,
     * date and avatar, then fills the card through bindTemplate.
     */
    private class AgentTemplateHolder extends MessageViewHolder {
        protected final TextView agentName;
        protected final TextView hourTextView;
        protected final TextView dateView;
        protected final TextView hourView;
        protected final LinearLayout dateContainer;
        protected final LinearLayout rowPlaceholder;
        protected final TextView titleView;
        protected final TextView subtitleView;
        protected final LinearLayout urlContainer;
        protected final TextView urlTextView;
        protected final LinearLayout optionsContainer;
        protected final DMXShapesImage imageView;
        protected final ImageView playGifView;
        protected final View shadingView;
        protected final RelativeLayout imageContainer;
        protected final LinearLayout headerContainer;
        protected final LinearLayout itemsContainer;
        protected final View firstSeparator;
        protected final ImageView avatarImage;
        protected final CardView avatarContainer;

        public AgentTemplateHolder(View view) {
            super(view);
            agentName = view.findViewById(IdResources.agent_name);
            hourTextView = view.findViewById(IdResources.hour_text_view);
            dateView = view.findViewById(IdResources.date);
            hourView = view.findViewById(IdResources.hour);
            dateContainer = view.findViewById(IdResources.date_container);
            rowPlaceholder = view.findViewById(IdResources.row_place_holder);
            titleView = view.findViewById(IdResources.title_text_view);
            subtitleView = view.findViewById(IdResources.sub_title_text_view);
            urlContainer = view.findViewById(IdResources.container_url);
            urlTextView = view.findViewById(IdResources.url_text_view);
            optionsContainer = view.findViewById(IdResources.container_options_view);
            imageView = view.findViewById(IdResources.image_view);
            imageView.setShapeDrawable(view.getResources().getDrawable(R.drawable.mitanix_round_corner));
            playGifView = view.findViewById(IdResources.play_gif);
            shadingView = view.findViewById(IdResources.shading_view);
            imageContainer = view.findViewById(IdResources.image_view_container);
            headerContainer = view.findViewById(IdResources.header_container);
            itemsContainer = view.findViewById(IdResources.items_container);
            firstSeparator = view.findViewById(IdResources.first_separator);
            avatarImage = view.findViewById(IdResources.avatar_img);
            avatarContainer = view.findViewById(IdResources.avatar_img_container);
        }

        @Override
        protected void bind(Message message, int position) {
            // The name and time appear only for a non-empty userName; message.date is in seconds.
            if (message.userName != null && !message.userName.equals("")) {
                agentName.setVisibility(View.VISIBLE);
                agentName.setText(message.userName);
                agentName.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.agentNameTextSize);
                agentName.setTextColor(style.agentNameColor);
                hourTextView.setVisibility(View.VISIBLE);
                java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
                hourTextView.setText(timeFormat.format(new Date(message.date * 1000)));
                hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.hourTimeTextSize);
                hourTextView.setTextColor(style.agentTimeColor);
            } else {
                agentName.setVisibility(View.GONE);
                hourTextView.setVisibility(View.GONE);
            }

            if (style.agentNamePadding != null) {
                agentName.setPadding(style.agentNamePadding.left,
                        style.agentNamePadding.top,
                        style.agentNamePadding.right,
                        style.agentNamePadding.bottom);
            }

            if (style.agentTimePadding != null) {
                hourTextView.setPadding(style.agentTimePadding.left,
                        style.agentTimePadding.top,
                        style.agentTimePadding.right,
                        style.agentTimePadding.bottom);
            }

            if (style.agentNameFont != null && agentName.getTypeface() != style.agentNameFont) {
                agentName.setTypeface(style.agentNameFont);
            }
            if (style.agentTimeFont != null && hourTextView.getTypeface() != style.agentTimeFont) {
                hourTextView.setTypeface(style.agentTimeFont);
            }

            bindDate(message, dateView, hourView, dateContainer, position);

            bindAvatar(message, this);

            // With no first card passed, bindTemplate sizes the image from this card's own
            // attachment.
            bindTemplate(message, message.structuredContent.singleCard, null, this);
        }
    }

    /**
     * Carousel row: a horizontal list of cards, each filled by bindTemplate, under the agent name,
     * date and avatar.
     */
    private class AgentCarouselHolder extends MessageViewHolder {
        protected final TextView agentName;
        protected final TextView hourTextView;
        protected final LinearLayout dateContainer;
        protected final ImageView avatarImage;
        protected final CardView avatarContainer;
        protected final LinearLayout agentNameContainer;
        protected final TextView dateView;
        protected final TextView hourView;
        protected final RecyclerView itemsRecycler;
        /**
         * One pool per holder, shared by the inner adapters that successive binds create, so card
         * views can be reused between them.
         */
        protected final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
        protected ArrayList<MessageCard> cards;

        public AgentCarouselHolder(View view) {
            super(view);
            agentName = view.findViewById(IdResources.agent_name);
            hourTextView = view.findViewById(IdResources.hour_text_view);
            dateContainer = view.findViewById(IdResources.date_container);
            avatarImage = view.findViewById(IdResources.avatar_img);
            avatarContainer = view.findViewById(IdResources.avatar_img_container);
            agentNameContainer = view.findViewById(IdResources.avatar_agent_name_container);
            dateView = view.findViewById(IdResources.date);
            hourView = view.findViewById(IdResources.hour);
            itemsRecycler = view.findViewById(IdResources.horizontal_recycler_view);
            // The carousel items have no item animator, and the snap helper snaps cards to the
            // start edge. It also lets the fling settle on the last card.
            itemsRecycler.setHasFixedSize(false);
            DMXCustomLinearLayoutManager horizontalLayoutManager = new DMXCustomLinearLayoutManager(view.getContext(), itemsRecycler, LinearLayoutManager.HORIZONTAL, false);
            itemsRecycler.setLayoutManager(horizontalLayoutManager);
            itemsRecycler.setItemAnimator(null);
            CarouselSnapHelper carouselSnapHelper = new CarouselSnapHelper(Gravity.START);
            carouselSnapHelper.setFlingLimit(50);
            carouselSnapHelper.setScrollSpeed(1f);
            carouselSnapHelper.setSnapToLast(true);
            carouselSnapHelper.attach(itemsRecycler);
        }

        @Override
        protected void bind(Message message, int position) {
            cards = message.structuredContent.cards;
            // A new inner adapter is created on every bind, so all cards rebind from scratch
            // whenever this row is bound.
            final CarouselItemsAdapter adapter = new CarouselItemsAdapter(cards, message);
            itemsRecycler.setAdapter(adapter);
            itemsRecycler.setRecycledViewPool(recycledViewPool);

            if (message.userName != null && !message.userName.equals("")) {
                agentName.setVisibility(View.VISIBLE);
                agentName.setText(message.userName);
                agentName.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.agentNameTextSize);
                agentName.setTextColor(style.agentNameColor);
                hourTextView.setVisibility(View.VISIBLE);
                java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
                hourTextView.setText(timeFormat.format(new Date(message.date * 1000)));
                hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.hourTimeTextSize);
                hourTextView.setTextColor(style.agentTimeColor);
            } else {
                agentName.setVisibility(View.GONE);
                hourTextView.setVisibility(View.GONE);
            }

            if (style.agentNamePadding != null) {
                agentName.setPadding(style.agentNamePadding.left,
                        style.agentNamePadding.top,
                        style.agentNamePadding.right,
                        style.agentNamePadding.bottom);
            }

            if (style.agentTimePadding != null) {
                hourTextView.setPadding(style.agentTimePadding.left,
                        style.agentTimePadding.top,
                        style.agentTimePadding.right,
                        style.agentTimePadding.bottom);
            }

            if (style.agentNameFont != null && agentName.getTypeface() != style.agentNameFont) {
                agentName.setTypeface(style.agentNameFont);
            }
            if (style.agentTimeFont != null && hourTextView.getTypeface() != style.agentTimeFont) {
                hourTextView.setTypeface(style.agentTimeFont);
            }

            bindDate(message, dateView, hourView, dateContainer, position);
            bindAvatar(message, this);
        }

        /**
         * Adapter for the cards of one carousel message. It keeps the card list and the message so
         * bindTemplate can look up attachments.
         */
        private class CarouselItemsAdapter extends RecyclerView.Adapter<CarouselItemsAdapter.CarouselItemHolder> {
            private List<MessageCard> items;
            private Message message;

            public CarouselItemsAdapter(List<MessageCard> items, Message message) {
                this.items = items;
                this.message = message;
            }

            @Override
            public CarouselItemsAdapter.CarouselItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_agent_carousel_item, parent, false);
                return new CarouselItemHolder(view);
            }

            @Override
            public void onBindViewHolder(CarouselItemsAdapter.CarouselItemHolder holder, int position) {
                MessageCard item = items.get(position);
                // getItemCount is 0 for an empty list, so this is reached only when items.get(0)
                // exists. The first card is passed so every card's image height follows it.
                MessageCard firstCard = items.get(0);
                bindTemplate(message, item, firstCard, holder);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            /**
             * Holds the same view ids as the template row, so bindTemplate can fill either holder
             * type.
             */
            private class CarouselItemHolder extends RecyclerView.ViewHolder {

                protected final LinearLayout rowPlaceholder;
                protected final TextView titleView;
                protected final TextView subtitleView;
                protected final LinearLayout urlContainer;
                protected final TextView urlTextView;
                protected final LinearLayout optionsContainer;
                protected final DMXShapesImage imageView;
                protected final ImageView playGifView;
                protected final View shadingView;
                protected final RelativeLayout imageContainer;
                protected final LinearLayout headerContainer;
                protected final LinearLayout itemsContainer;
                protected final View firstSeparator;

                public CarouselItemHolder(View itemView) {
                    super(itemView);
                    rowPlaceholder = itemView.findViewById(IdResources.row_place_holder);
                    titleView = itemView.findViewById(IdResources.title_text_view);
                    subtitleView = itemView.findViewById(IdResources.sub_title_text_view);
                    urlContainer = itemView.findViewById(IdResources.container_url);
                    urlTextView = itemView.findViewById(IdResources.url_text_view);
                    optionsContainer = itemView.findViewById(IdResources.container_options_view);
                    imageView = itemView.findViewById(IdResources.image_view);
                    imageView.setShapeDrawable(itemView.getResources().getDrawable(R.drawable.mitanix_round_corner));
                    playGifView = itemView.findViewById(IdResources.play_gif);
                    shadingView = itemView.findViewById(IdResources.shading_view);
                    imageContainer = itemView.findViewById(IdResources.image_view_container);
                    headerContainer = itemView.findViewById(IdResources.header_container);
                    itemsContainer = itemView.findViewById(IdResources.items_container);
                    firstSeparator = itemView.findViewById(IdResources.first_separator);
                }
            }
        }
    }

    /**
     * Location row. It shows a static map picture when the session allows it, and otherwise a text
     * link to a map search. Both the map picture and its tap open the location.
     */
    private class LocationMessageHolder extends MessageViewHolder {

        protected final View textPlaceholder;
        protected final TextView textView;
        protected final ImageView mapContainer;
        protected final View staticMapContainer;
        protected final TextView dateView;
        protected final TextView hourView;
        protected final LinearLayout dateContainer;
        protected final ImageView errorIcon;
        /**
         * Set on each bind. showMapLink reads these two fields, so it uses the current message's
         * values.
         */
        private String encodedLocationName;
        private String locationName;
        /**
         * The message this holder currently shows. Async map callbacks compare against it to drop
         * stale results.
         */
        private Message boundMessage;

        public LocationMessageHolder(View v) {
            super(v);
            textPlaceholder = v.findViewById(IdResources.text_placeholder);
            textView = v.findViewById(IdResources.text);
            mapContainer = v.findViewById(IdResources.map_container);
            staticMapContainer = v.findViewById(IdResources.static_map_container);
            dateView = v.findViewById(IdResources.date);
            hourView = v.findViewById(IdResources.hour);
            dateContainer = v.findViewById(IdResources.date_container);
            errorIcon = v.findViewById(IdResources.mitanix_user_location_message_error_icon);
            Drawable drawable = errorIcon.getDrawable();
            drawable.mutate();
            drawable.setColorFilter(style.errorIconColor, PorterDuff.Mode.SRC_IN);

        }

        @Override
        protected void bind(final Message message, final int position) {
            boundMessage = message;
            bindDate(message, dateView, hourView, dateContainer, position);

            // A null address falls back to the label "Google Maps", which then serves as both link
            // text and search query.
            locationName = message.location.address != null
                    ? message.location.address
                    : "Google Maps";

            encodedLocationName = Uri.encode(locationName);

            if (encodedLocationName == null) {
                encodedLocationName = message.location.lat + "," + message.location.lng;
            }

            if (message.dirty) {
                errorIcon.setVisibility(View.VISIBLE);
                // No spinner is passed, so a retry only hides the error icon.
                bindRetry(message, errorIcon, null);
            } else {
                errorIcon.setVisibility(View.GONE);
            }

            String session = MitanixController.getInstance().getSessionId();
            // The static map is requested only when the session id is non-null and exactly 39
            // characters long. Otherwise, and on a load error, the text link is shown.
            if (session != null && session.length() == 39) {
                textPlaceholder.setVisibility(View.GONE);
                staticMapContainer.setVisibility(View.VISIBLE);

                MitanixController.ensureInitialized();
                // The four returned values are read as two corner points. The map is centred on
                // the midpoint of the box they span, while the marker stays on the exact
                // coordinates.
                double[] bounds = GeoUtils.computeBoundingBox(message.location.lat, message.location.lng, message.location.distance);
                LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
                latLngBoundsBuilder.include(new LatLng(bounds[0], bounds[1]));
                latLngBoundsBuilder.include(new LatLng(bounds[2], bounds[3]));

                double centerLat = latLngBoundsBuilder.build().getCenter().latitude;
                double centerLng = latLngBoundsBuilder.build().getCenter().longitude;

                // Locale.US keeps a dot as the decimal separator in the coordinates on any device.
                // The picture is 500 by 500, and the language comes from the device locale.
                String requestUrl = String.format(Locale.US,
                        "https://maps.googleapis.com/maps/api/staticmap?center=%.6f,%.6f&size=%dx%d&markers=color:red|%.6f,%.6f&key=%s&language=%s",
                        centerLat, centerLng, 500, 500, message.location.lat, message.location.lng, session, Locale.getDefault().getLanguage());
                components.backend.loadPictureInternal(requestUrl, new MessagingApi.ResultCallback<ImageData>() {
                    @Override
                    public void onQueued() {
                    }

                    @Override
                    public void onResult(ImageData result, boolean fromCache) {
                        // The result arrives asynchronously. If the holder has since been rebound
                        // to another message, the image is dropped.
                        if (boundMessage != message) return;
                        staticMapContainer.setVisibility(View.VISIBLE);
                        // Glide decodes the returned bytes and centre-crops them into the map
                        // view. The built request is kept in mapRequest.
                        BitmapRequestBuilder requestCreator = Glide.with(mapContainer.getContext()).load(result.bytes).asBitmap();
                        requestCreator.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                        requestCreator.centerCrop();
                        mapRequest = requestCreator;

                        if (mapRequest != null) {
                            mapRequest.into(mapContainer);
                        }
                    }

                    @Override
                    public void onError(MessagingApi.ApiError error) {
                        // Errors for a message no longer bound are ignored, so a reused holder is
                        // not switched to the link view.
                        if (boundMessage == message) showMapLink();
                    }

                    @Override
                    public void onEmpty() {
                    }
                });
            } else {
                showMapLink();
            }

            // The listener is replaced on every bind and captures this message. Nothing starts
            // when no installed app handles geo URIs.
            mapContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri gmmIntentUri = Uri.parse("geo:" + message.location.lat + "," + message.location.lng + "?q=" + message.location.address);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    if (mapIntent.resolveActivity(mapContainer.getContext().getPackageManager()) != null) {
                        mapContainer.getContext().startActivity(mapIntent);
                    }
                }
            });
        }

        /**
         * Replaces the map with a user-style bubble holding a link to a map search.
         * encodedLocationName goes into the query and locationName is the visible text.
         */
        private void showMapLink() {
            textPlaceholder.setVisibility(View.VISIBLE);
            staticMapContainer.setVisibility(View.GONE);

            // Both parts are HTML-escaped before parsing. For example, "Main St" becomes the query
            // "Main%20St" and the text "Main St".
            String htmlString = "<a href='https://www.google.com/maps/search/?api=1&query=" + TextUtils.htmlEncode(encodedLocationName) + "'><u>" + TextUtils.htmlEncode(locationName) + "</u></a>";
            Spanned link;
            // Android N added a flags argument to Html.fromHtml; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                link = Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT);
            } else {
                //noinspection deprecation
                link = Html.fromHtml(htmlString);
            }

            if (style.isUserMessage()) {
                textPlaceholder.setBackgroundResource(R.drawable.rc_user_message_bubble);
                GradientDrawable drawable = (GradientDrawable) textPlaceholder.getBackground();
                drawable.setColor(style.userBubbleColor);
                textPlaceholder.setBackground(drawable);
            } else {
                setBackgroundCompat(textPlaceholder, style.getUserBubble(itemView.getContext()));
            }

            if (style.messageFont != null && textView.getTypeface() != style.messageFont) {
                textView.setTypeface(style.messageFont);
            }
            if (style.userMessageBubblePadding != null) {
                textPlaceholder.setPadding(style.userMessageBubblePadding.left,
                        style.userMessageBubblePadding.top,
                        style.userMessageBubblePadding.right,
                        style.userMessageBubblePadding.bottom);
            }
            // Automatic linking is switched off so only the built anchor is a link, and
            // LinkMovementMethod makes that span respond to taps.
            textView.setAutoLinkMask(0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.messageTextSize);
            textView.setTextColor(style.userMessageTextColor);
            textView.setLinkTextColor(style.userMessageTextColor);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(link);
        }
    }

    /**
     * Resolves the avatar views of carousel, template, quick-replies, system or agent holders. Any
     * other holder, such as a user or location row, reaches the agent cast and fails. Carousel
     * rows also get padding that depends on whether an avatar request exists.
     */
    private void bindAvatar(Message message, RecyclerView.ViewHolder holder) {
        boolean isCarouselHolder = holder instanceof AgentCarouselHolder;
        boolean isTemplateHolder = holder instanceof AgentTemplateHolder;
        boolean isQuickRepliesHolder = holder instanceof QuickRepliesHolder;
        boolean isSystemHolder = holder instanceof SystemMessageHolder;
        LinearLayout agentContainer = null;
        RecyclerView recycler = null;
        CardView avatarContainer;
        ImageView avatarImage;
        if (isCarouselHolder) {
            agentContainer = ((AgentCarouselHolder) holder).agentNameContainer;
        }
        if (isCarouselHolder) {
            recycler = ((AgentCarouselHolder) holder).itemsRecycler;
            avatarContainer = ((AgentCarouselHolder) holder).avatarContainer;
            avatarImage = ((AgentCarouselHolder) holder).avatarImage;
        } else if (isTemplateHolder) {
            avatarContainer = ((AgentTemplateHolder) holder).avatarContainer;
            avatarImage = ((AgentTemplateHolder) holder).avatarImage;
        } else if (isQuickRepliesHolder) {
            avatarContainer = ((QuickRepliesHolder) holder).avatarContainer;
            avatarImage = ((QuickRepliesHolder) holder).avatarImage;
        } else if (isSystemHolder) {
            avatarContainer = ((SystemMessageHolder) holder).avatarContainer;
            avatarImage = ((SystemMessageHolder) holder).avatarImage;
        } else {
            avatarContainer = ((AgentMessageHolder) holder).avatarContainer;
            avatarImage = ((AgentMessageHolder) holder).avatarImage;
        }
        // With autoScroll off, the avatar is always hidden and the carousel uses the plain left
        // padding.
        if (style.autoScroll) {
            if (message.avatarAttachment != null && avatarRequest == null) {
                MitanixController.ensureInitialized();
                // The current JWT is appended as a query parameter. Glide loads it once into a
                // square of the avatar size, centre-cropped and cached from source.
                BitmapRequestBuilder requestCreator = Glide.with(avatarImage.getContext()).load(message.avatarAttachment.dataUrl + "?jwt=" + MitanixController.getInstance().getJwt()).asBitmap();
                requestCreator.override(avatarImage.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_image_size),
                        avatarImage.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_image_size));
                requestCreator.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                requestCreator.centerCrop();
                avatarRequest = requestCreator;
            }
            // Once the request exists, it is loaded into this row's avatar view even when the
            // container is hidden below.
            if (avatarRequest != null) {
                if (agentContainer != null) {
                    agentContainer.setPadding(agentContainer.getPaddingLeft(),
                            agentContainer.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_carousel_vertical_spacing),
                            agentContainer.getPaddingRight(),
                            agentContainer.getPaddingBottom());
                }
                avatarRequest.into(avatarImage);
                if (recycler != null) {
                    // With an avatar, the carousel is shifted right by twice the row padding plus
                    // the avatar width. Example: padding 16 and avatar 40 give a left padding of
                    // 72.
                    int left = (recycler.getContext().getResources().getDimensionPixelSize(R.dimen.rc_list_row_horizontal_padding_left) * 2)
                                    + recycler.getContext().getResources().getDimensionPixelSize(R.dimen.rc_avatar_image_size);
                    recycler.setPadding(left, 0, 0, 0);
                }
            } else {
                if (agentContainer != null) {
                    agentContainer.setPadding(agentContainer.getPaddingLeft(),
                            0,
                            agentContainer.getPaddingRight(),
                            agentContainer.getPaddingBottom());
                }
                if (recycler != null) {
                    int left = recycler.getContext().getResources().getDimensionPixelSize(R.dimen.rc_list_row_horizontal_padding_left);
                    recycler.setPadding(left, 0, 0, 0);
                }
            }
            // The welcome message never shows an avatar. Other messages show one only when
            // hasAvatar is set.
            boolean shouldShowAvatar = !message.text.equals(components.backend.getCacheStore().getWelcomeMessage())
                    && message.hasAvatar;
            avatarContainer.setVisibility(shouldShowAvatar ? View.VISIBLE : View.GONE);
        } else {
            if (agentContainer != null) {
                agentContainer.setPadding(agentContainer.getPaddingLeft(),
                        0,
                        agentContainer.getPaddingRight(),
                        agentContainer.getPaddingBottom());
            }
            avatarContainer.setVisibility(View.GONE);
            if (recycler != null) {
                recycler.setPadding(recycler.getContext().getResources().getDimensionPixelSize(R.dimen.rc_list_row_horizontal_padding_left), 0, 0, 0);
            }
        }
    }

    /**
     * The header shows only on row 0 or when the message is more than 300 seconds after the
     * previous row. For example, a previous date of 1000 shows it at 1301 but not at 1300.
     */
    void bindDate(Message message, TextView dateView, TextView hourView, LinearLayout dateContainer, int position) {
        if (position == 0 || message.date - messages.get(position - 1).date > 300) {
            Date date = new Date(message.date * 1000);
            String dateString;
            String hourString;
            // A custom dateFormat fills the date line and leaves the time line empty.
            if (style.dateFormat != null) {
                dateString = style.dateFormat.format(date);
                hourString = "";
            } else {
                // Without a custom format, the date reads as the localized "today" string, or a
                // date with the year only when it is not the current year, and the short time goes
                // below it.
                androidx.core.widget.TextViewCompat.setTextAppearance(dateView, R.style.rc_medium_font);
                if (DateUtils.isToday(date.getTime())) {
                    dateString = dateView.getContext().getResources().getString(StringResources.rc_today);
                } else {
                    int dateFlags = ScreenUtils.isCurrentYear(date)
                            ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
                            : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;

                    dateString = DateUtils.formatDateTime(dateView.getContext(), date.getTime(), dateFlags);
                }
                java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
                hourString = "" + timeFormat.format(date);
            }

            dateView.setText(dateString);
            hourView.setText(hourString);
            if (style.dateFont != null && dateView.getTypeface() != style.dateFont) {
                dateView.setTypeface(style.dateFont);
            }
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.dateTextSize);
            dateView.setTextColor(style.dateColor);

            if (style.hourTimeFont != null && hourView.getTypeface() != style.hourTimeFont) {
                hourView.setTypeface(style.hourTimeFont);
            }
            hourView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.hourTimeTextSize);
            hourView.setTextColor(style.hourTimeTextColor);

            // Both branches set all three views because holders are reused; a hidden header would
            // otherwise stay hidden.
            dateView.setVisibility(View.VISIBLE);
            hourView.setVisibility(View.VISIBLE);
            dateContainer.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
            hourView.setVisibility(View.GONE);
            dateContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Replaces any earlier listener on the icon, so each bind ties the icon to the message now
     * shown.
     */
    private void bindRetry(Message message, View errorIcon, View spinner) {
        errorIcon.setOnClickListener(new RetryClickListener(this, errorIcon, spinner, message));
    }

    /**
     * Fills one card for a template row or a carousel item: colours and fonts, title, subtitle,
     * link header, optional image or GIF, and the action rows. The action rows get
     * ItemClickListener. firstCard is null for template rows and the carousel's first card
     * otherwise.
     */
    private void bindTemplate(final Message message, final MessageCard card, final MessageCard firstCard, RecyclerView.ViewHolder holder) {
        boolean isCarouselItem = holder instanceof AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder;
        TextView titleView;
        TextView subtitleView;
        TextView urlTextView;
        LinearLayout urlContainer;
        final LinearLayout optionsContainer;
        final DMXShapesImage imageView;
        final ImageView playGifView;
        final View shadingView;
        final RelativeLayout imageContainer;
        final LinearLayout headerContainer;
        final LinearLayout rowPlaceholder;
        final LinearLayout itemsContainer;
        final View firstSeparator;
        final View itemView;

        // Each view is taken from whichever holder type was passed. A holder of any other type
        // fails the template cast.
        if (isCarouselItem) {
            titleView = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).titleView;
        } else {
            titleView = ((AgentTemplateHolder) holder).titleView;
        }

        if (isCarouselItem) {
            subtitleView = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).subtitleView;
        } else {
            subtitleView = ((AgentTemplateHolder) holder).subtitleView;
        }

        if (isCarouselItem) {
            urlTextView = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).urlTextView;
        } else {
            urlTextView = ((AgentTemplateHolder) holder).urlTextView;
        }

        if (isCarouselItem) {
            urlContainer = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).urlContainer;
        } else {
            urlContainer = ((AgentTemplateHolder) holder).urlContainer;
        }

        if (isCarouselItem) {
            optionsContainer = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).optionsContainer;
        } else {
            optionsContainer = ((AgentTemplateHolder) holder).optionsContainer;
        }

        if (isCarouselItem) {
            imageView = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).imageView;
        } else {
            imageView = ((AgentTemplateHolder) holder).imageView;
        }

        if (isCarouselItem) {
            playGifView = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).playGifView;
        } else {
            playGifView = ((AgentTemplateHolder) holder).playGifView;
        }

        if (isCarouselItem) {
            shadingView = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).shadingView;
        } else {
            shadingView = ((AgentTemplateHolder) holder).shadingView;
        }

        if (isCarouselItem) {
            imageContainer = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).imageContainer;
        } else {
            imageContainer = ((AgentTemplateHolder) holder).imageContainer;
        }

        if (isCarouselItem) {
            headerContainer = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).headerContainer;
        } else {
            headerContainer = ((AgentTemplateHolder) holder).headerContainer;
        }

        if (isCarouselItem) {
            rowPlaceholder = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).rowPlaceholder;
        } else {
            rowPlaceholder = ((AgentTemplateHolder) holder).rowPlaceholder;
        }

        if (isCarouselItem) {
            itemsContainer = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).itemsContainer;
        } else {
            itemsContainer = ((AgentTemplateHolder) holder).itemsContainer;
        }

        if (isCarouselItem) {
            firstSeparator = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).firstSeparator;
        } else {
            firstSeparator = ((AgentTemplateHolder) holder).firstSeparator;
        }

        if (isCarouselItem) {
            itemView = ((AgentCarouselHolder.CarouselItemsAdapter.CarouselItemHolder) holder).itemView;
        } else {
            itemView = ((AgentTemplateHolder) holder).itemView;
        }

        titleView.setTextColor(style.structuredTitleColor);
        subtitleView.setTextColor(style.structuredSubtitleColor);
        urlTextView.setTextColor(style.structuredUrlColor);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.structuredTitleTextSize);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.structuredSubtitleTextSize);
        urlTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.structuredUrlTextSize);

        if (style.structuredTitleFont != null && titleView.getTypeface() != style.structuredTitleFont) {
            titleView.setTypeface(style.structuredTitleFont);
        }
        if (style.structuredSubtitleFont != null && subtitleView.getTypeface() != style.structuredSubtitleFont) {
            subtitleView.setTypeface(style.structuredSubtitleFont);
        }

        if (style.structuredUrlFont != null && urlTextView.getTypeface() != style.structuredUrlFont) {
            urlTextView.setTypeface(style.structuredUrlFont);
        }

        // The row background must be a GradientDrawable. Its border takes the template border
        // width and colour.
        GradientDrawable rowPlaceHolderBackground = (GradientDrawable) rowPlaceholder.getBackground();
        rowPlaceHolderBackground.setStroke(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_border_width), style.templateBorderColor);
        rowPlaceholder.setBackground(rowPlaceHolderBackground);

        firstSeparator.setBackgroundColor(style.templateBorderColor);

        // When the item background is still the resource default, the items area uses the
        // image-template body colour instead.
        boolean hasDefaultBackgroundColor = style.structuredMessageItemBackgroundColor == ContextCompat.getColor(itemView.getContext(), R.color.rc_agent_structured_message_item_background_color);

        GradientDrawable itemsBackground = (GradientDrawable) itemsContainer.getBackground();
        int color = hasDefaultBackgroundColor ? style.templateWithImageBodyBackgroundColor : style.structuredMessageItemBackgroundColor;
        itemsBackground.setColor(color);
        itemsContainer.setBackground(itemsBackground);

        if (card.title != null && card.title.length() > 0) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(card.title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (card.subtitle != null && card.subtitle.length() > 0) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(card.subtitle);

            LinearLayout.LayoutParams subtitleLayoutParams = (LinearLayout.LayoutParams) subtitleView.getLayoutParams();
            subtitleLayoutParams.setMargins(0, style.structuredSubtitleMarginTop, 0, 0);
            subtitleView.setLayoutParams(subtitleLayoutParams);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        // The card's image is found by uuid among the message's structured attachments. It may be
        // null, and later steps branch on that.
        final Attachment attachment = message.structuredAttachments.findByUuid(card.attachmentUuid);

        if (card.url != null && card.url.length() > 0) {
            urlContainer.setVisibility(View.VISIBLE);
            // Link text, when given, is shown as is. Otherwise the URL's host is shown.
            if (card.urlText != null && card.urlText.length() > 0) {
                urlTextView.setText(card.urlText);
            } else {
                // A malformed URL is logged and shown as it is.
                try {
                    URL url = new URL(card.url);
                    urlTextView.setText(url.getHost());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    urlTextView.setText(card.url);
                }
            }

            // The header opens the card link only when no other action is in progress. The click
            // sound is turned off while one is.
            headerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    headerContainer.setSoundEffectsEnabled(!actionInProgress);
                    if (!actionInProgress) {
                        // The guard is set after openLink returns. The dismiss listener clears the
                        // dialog reference and the guard.
                        chatFragment.openLink(card, new RcWebViewDialogFragment.DismissListener() {
                            @Override
                            public void onDismiss() {
                                chatFragment.clearWebViewDialog();
                                actionInProgress = false;
                            }
                        });
                        actionInProgress = true;
                    }

                }
            });

            // Non-GIF images also open the link. GIF images keep their play button tap instead.
            if (attachment != null && !attachment.isGif()) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!actionInProgress) {
                            chatFragment.openLink(card, new RcWebViewDialogFragment.DismissListener() {
                                @Override
                                public void onDismiss() {
                                    chatFragment.clearWebViewDialog();
                                    actionInProgress = false;
                                }
                            });
                            actionInProgress = true;
                        }
                    }
                });
            }

            LinearLayout.LayoutParams urlLayoutParams = (LinearLayout.LayoutParams) urlContainer.getLayoutParams();
            urlLayoutParams.setMargins(0, style.structuredUrlMarginTop, 0, 0);
            urlContainer.setLayoutParams(urlLayoutParams);
        } else {
            urlContainer.setVisibility(View.GONE);
            // Without a URL, the header tap is cleared, as is the image tap for non-GIF images, so
            // a reused holder does not keep an old link.
            headerContainer.setOnClickListener(null);
            if (attachment != null && !attachment.isGif()) {
                imageView.setOnClickListener(null);
            }
        }

        int radiusDrawable;
        // The corner drawable depends on two facts. With action rows, the header's bottom is
        // squared off; with an image above, its top is squared off. Each of the four combinations
        // uses a different drawable.
        if (card.structuredContentItems != null && card.structuredContentItems.size() > 0) {
            if (attachment == null) {
                radiusDrawable = R.drawable.mitanix_round_corner;
            } else {
                radiusDrawable = R.drawable.mitanix_header_view_without_top_corner;
            }
        } else {
            if (attachment == null) {
                radiusDrawable = R.drawable.mitanix_header_view_round_corner;
            } else {
                radiusDrawable = R.drawable.mitanix_header_view_without_top_round_corner;
            }
        }
        headerContainer.setBackgroundResource(radiusDrawable);

        final LinearLayout.LayoutParams headerContainerLayoutParams = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();

        GradientDrawable headerDrawable = (GradientDrawable) headerContainer.getBackground();
        ViewGroup.LayoutParams headerContainerParams = headerContainer.getLayoutParams();
        ViewGroup.LayoutParams rowPlaceholderParams = rowPlaceholder.getLayoutParams();

        // An image is shown only when the attachment exists and has a non-empty data URL;
        // otherwise the image area is hidden and widths depend on the action rows.
        if (attachment != null && attachment.dataUrl != null && attachment.dataUrl.length() > 0) {
            imageContainer.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams imageContainerParams = imageContainer.getLayoutParams();
            // Carousel cards size from the first card's attachment so all images share a height.
            // When the first card has none, the card's own attachment sizes it.
            if (isCarouselItem && firstCard != null) {

                final Attachment firstCardAttachment = message.structuredAttachments.findByUuid(firstCard.attachmentUuid);

                // Landscape images use the horizontal height and others the vertical one. In a
                // carousel the first card's attachment decides, falling back to this card's own
                // when the first card has none.
                if ((firstCardAttachment != null ? firstCardAttachment : attachment).isLandscape()) {
                    imageContainerParams.height = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_image_height_horizontal);
                } else {
                    imageContainerParams.height = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_image_height_vertical);
                }
            } else {
                if (attachment.isLandscape()) {
                    imageContainerParams.height = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_image_height_horizontal);
                } else {
                    imageContainerParams.height = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_image_height_vertical);
                }
            }
            final int heightSize = imageContainerParams.height;

            imageContainer.setLayoutParams(imageContainerParams);

            MitanixController.ensureInitialized();
            // The picture loads as a still bitmap at template width by the chosen height, with a
            // placeholder while loading. The JWT is appended to the URL.
            BitmapRequestBuilder requestCreator = Glide.with(itemView.getContext()).load(attachment.dataUrl + "?jwt=" + MitanixController.getInstance().getJwt()).asBitmap();
            int imageWidth = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width);
            requestCreator.override(imageWidth, heightSize);
            requestCreator.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            requestCreator.placeholder(R.drawable.placeholder);
            requestCreator.centerCrop();
            requestCreator.into(imageView);

            headerDrawable.setColor(style.templateWithImageBodyBackgroundColor);
            // The header is the template width minus two border widths, so it fits inside the
            // border. For example, a width of 260 and a border of 1 give 258.
            headerContainerParams.width = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width) - (itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_border_width) * 2);
            headerContainer.setLayoutParams(headerContainerParams);
            rowPlaceholderParams.width = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width);
            rowPlaceholder.setLayoutParams(rowPlaceholderParams);

            // GIFs show a shade and a play button over the still frame.
            boolean isGIF = attachment.isGif();
            shadingView.setVisibility(isGIF ? View.VISIBLE : View.GONE);

            playGifView.setVisibility(isGIF ? View.VISIBLE : View.GONE);
            playGifView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping play hides the overlay and reloads the same URL as an animated GIF,
                    // at the same size.
                    playGifView.setVisibility(View.GONE);
                    shadingView.setVisibility(View.GONE);

                    MitanixController.ensureInitialized();
                    GifTypeRequest<String> requestCreatorGif = Glide.with(itemView.getContext()).load(attachment.dataUrl + "?jwt=" + MitanixController.getInstance().getJwt()).asGif();
                    int imageWidth = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width);
                    requestCreatorGif.override(imageWidth, heightSize);
                    requestCreatorGif.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                    requestCreatorGif.centerCrop();
                    requestCreatorGif.into(imageView);
                }
            });

            // With an image above, the header has no top margin.
            headerContainerLayoutParams.setMargins(headerContainerLayoutParams.leftMargin, 0, headerContainerLayoutParams.rightMargin, headerContainerLayoutParams.bottomMargin);
        } else {
            int rowPlaceholderWidth;
            int headerContainerWidth;

            // Without action rows, both the header and the row wrap their content; with rows they
            // take the fixed template width.
            if (card == null || card.structuredContentItems == null) {
                rowPlaceholderWidth = FrameLayout.LayoutParams.WRAP_CONTENT;
                headerContainerWidth = FrameLayout.LayoutParams.WRAP_CONTENT;

            } else {
                if (card.structuredContentItems != null && card.structuredContentItems.size() > 0) {
                    headerContainerWidth = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width) - (itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_border_width) * 2);
                    rowPlaceholderWidth = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_width);
                } else {
                    headerContainerWidth = FrameLayout.LayoutParams.WRAP_CONTENT;
                    rowPlaceholderWidth = FrameLayout.LayoutParams.WRAP_CONTENT;
                }
            }

            headerContainerParams.width = headerContainerWidth;
            rowPlaceholderParams.width = rowPlaceholderWidth;
            headerContainer.setLayoutParams(headerContainerParams);
            rowPlaceholder.setLayoutParams(rowPlaceholderParams);

            // Without an image, a 1 dp top margin keeps the header off the border.
            final int headerRequiredMargin = ScreenUtils.dpToPx(itemView.getContext(), 1);
            headerContainerLayoutParams.setMargins(headerContainerLayoutParams.leftMargin, headerRequiredMargin, headerContainerLayoutParams.rightMargin, headerContainerLayoutParams.bottomMargin);

            headerDrawable.setColor(style.structuredMessageBodyBackgroundColor);

            imageContainer.setVisibility(View.GONE);
        }

        headerContainer.setBackground(headerDrawable);
        // Old action views are removed first, because a reused holder would otherwise keep the
        // previous card's rows.
        optionsContainer.removeAllViews();

        if (card.structuredContentItems != null && card.structuredContentItems.size() > 0) {
            itemsContainer.setVisibility(View.VISIBLE);
            for (final CardAction item : card.structuredContentItems) {


                // A separator is built for every item, but only items before the last one add
                // theirs.
                View separator = new View(optionsContainer.getContext());
                separator.setBackgroundColor(style.templateBorderColor);
                separator.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rc_chat_template_border_width)));

                TextView textView = new TextView(optionsContainer.getContext());
                if (style.structuredItemFont != null && textView.getTypeface() != style.structuredItemFont) {
                    textView.setTypeface(style.structuredItemFont);
                }
                textView.setTextColor(style.structuredItemColor);

                textView.setText(item.title);
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.structuredItemTextSize);
                Padding padding = style.structuredItemPadding;
                textView.setPadding(padding.left, padding.top, padding.right, padding.bottom);

                itemsContainer.setBackground(itemsBackground);

                // Only the last item gets the rounded bottom drawable, with a carousel variant.
                // indexOf finds the first equal entry, so an item counts as last only if no
                // earlier entry equals it.
                if (card.structuredContentItems.indexOf(item) == card.structuredContentItems.size() - 1) {
                    int itemRadiusDrawable = isCarouselItem ? R.drawable.mitanix_item_text_view_round_corner_carousel : R.drawable.mitanix_item_text_view_round_corner;
                    textView.setBackgroundResource(itemRadiusDrawable);
                    GradientDrawable itemDrawable = (GradientDrawable) textView.getBackground();
                    textView.setBackground(itemDrawable);
                }

                // Each row gets its own listener holding this adapter, the card and the row's
                // view, which ItemDelayRunnable later restores.
                textView.setOnClickListener(new ItemClickListener(this, item, textView, message, card, itemView));

                optionsContainer.addView(textView);
                if (card.structuredContentItems.indexOf(item) != card.structuredContentItems.size() - 1) {
                    optionsContainer.addView(separator);
                }
            }
            // With action rows, the header has no bottom margin and sits flush on them. Without
            // rows, it gets a 1 dp bottom margin and the items area is hidden.
            headerContainerLayoutParams.setMargins(headerContainerLayoutParams.leftMargin, headerContainerLayoutParams.topMargin, headerContainerLayoutParams.rightMargin, 0);
        } else {
            final int headerRequiredMargin = ScreenUtils.dpToPx(itemView.getContext(), 1);
            headerContainerLayoutParams.setMargins(headerContainerLayoutParams.leftMargin, headerContainerLayoutParams.topMargin, headerContainerLayoutParams.rightMargin, headerRequiredMargin);
            itemsContainer.setVisibility(View.GONE);
        }

        // structuredBodyPadding must be non-null; it is applied to the header on every bind.
        Padding bodyPadding = style.structuredBodyPadding;
        headerContainer.setPadding(bodyPadding.left,
                bodyPadding.top,
                bodyPadding.right,
                bodyPadding.bottom);

    }

}
