/*
 * Runs one card of a multi-service order form inside the Services activity: a service spinner, its
 * price, dedication and intention text, a telecast date and, for some services, an extra date and
 * a photo. More cards go into container_frame through newInstance, each tagged "numericField" plus
 * the shared static Services.numericFragmentCount. Removing a card walks those tags to re-read
 * each card's amount and recompute the totals stored on the activity. Picking a service reads
 * price and telecast timing from the activity's serviceList, clears the card's inputs and notifies
 * the host through OnMessageReadListener. A gallery or camera photo is kept as a base64 JPEG
 * string plus a flag.
 */
package com.zennono.onlinetv.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.zennono.onlinetv.R;
import com.zennono.onlinetv.User.ForeignUser;
import com.zennono.onlinetv.User.IndianUser;
import com.zennono.onlinetv.User.UserObject;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.navigationDrawer.Services;
import com.zennono.onlinetv.sessionManagement.SessionManagement;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * One service card; onAttach must run before any spinner selection, because the selection handler
 * calls the listener that onAttach sets.
 */
public class ServiceDetails extends Fragment {

    private static final String TAG = ServiceDetails.class.getSimpleName();
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a gallery pick from a camera capture.
     */
    private static final int GALLERY = 1, CAMERA = 2;
    public Spinner spinner_services;
    public TextView textView_amount, textView_datePicker, textView_optionalDate;
    public EditText editText_intention, editText_dedicated;
    /**
     * Filled only by onActivityResult and emptied to "" by clearFields, so it holds the photo of
     * the currently selected service or nothing.
     */
    public String image_base64;
    /**
     * True only after a picked or captured bitmap replaced the default placeholder; clearFields
     * and a failed gallery load set it back to false.
     */
    public boolean isImgInserted;
    TextView tvDedicatedByTitle;
    ImageView addFragment, removeFragment;
    CardView cardViewExactDate, cardViewImage;
    ArrayAdapter<String> arrayAdapter;
    /**
     * Spinner position applied when the adapter is built; comes from the "service_selection"
     * argument and stays 0 when the argument is absent.
     */
    int serviceSelection = 0;
    private TextView textView_service_no, tvTelecastTiming;
    private ImageView display_photo;
    /**
     * teleTiming is overwritten on every selection of positions 1 to 6 with that service's
     * telecast timing.
     */
    private String country_name, teleTiming;
    private ProgressDialog pDialog;
    private TextView textview_exact_day;
    private SessionManagement management;
    /**
     * Set in onAttach from the host activity and called at the end of every spinner case.
     */
    private OnMessageReadListener messageReadListener;

    /**
     * The two argument keys here must match the ones onCreateView reads; count becomes the number
     * shown on the card and selection the first spinner position.
     */
    public static ServiceDetails newInstance(int count, int selection) {
        ServiceDetails serviceDetails = new ServiceDetails();
        Bundle args = new Bundle();
        args.putInt("service_count", count);
        args.putInt("service_selection", selection);
        serviceDetails.setArguments(args);
        return serviceDetails;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the card's views and wires all handlers; it casts getActivity() to Services in
        // several places, so this fragment only works hosted in that activity.
        View view = inflater.inflate(R.layout.fragment_service_details, container, false);
        textView_service_no = view.findViewById(R.id.service_counting);
        editText_dedicated = view.findViewById(R.id.editText_dedicated_to);
        editText_intention = view.findViewById(R.id.editText_intention);
        textView_datePicker = view.findViewById(R.id.date_picker);
        spinner_services = view.findViewById(R.id.spinner_services);
        textView_amount = view.findViewById(R.id.textview_amount);
        display_photo = view.findViewById(R.id.display_photo);
        textView_optionalDate = view.findViewById(R.id.textview_exactDate);
        textview_exact_day = view.findViewById(R.id.textview_exact_day);
        tvTelecastTiming = view.findViewById(R.id.tv_telecast_timing);
        tvDedicatedByTitle = view.findViewById(R.id.dedicated_by_title);
        TextView amount_type = view.findViewById(R.id.amount_type);

        addFragment = view.findViewById(R.id.imageview_add);
        removeFragment = view.findViewById(R.id.imageview_remove);

        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");
        management = new SessionManagement(getActivity());
        HashMap<String, String> map = management.getSessionDetails();
        management.checkLogin();

        cardViewExactDate = view.findViewById(R.id.exactDate);
        cardViewImage = view.findViewById(R.id.cardImage);

        isImgInserted = false;

        Bundle bundle = getArguments();
        // Card number shown when no "service_count" argument was supplied, as for the first card.
        int value = 1;
        if (bundle != null) {
            if (bundle.containsKey("service_count"))
                value = bundle.getInt("service_count");
            if (bundle.containsKey("service_selection"))
                serviceSelection = bundle.getInt("service_selection");

        }
        textView_service_no.setText(String.valueOf(value));
        country_name = map.get("country");
        Log.d(TAG, "onCreateView: country_name " + country_name);
        Log.d(TAG, "onCreateView: getUserid " + management.getUserid());
        // Only the amount label changes for non-India users; the currency symbol for totals comes
        // from the activity.
        if (!management.isCountryIndia())
            amount_type.setText("Amount ($)");

        addFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts every fragment in this manager, so at most five fragments may be present
                // before another card is added.
                if (getFragmentManager().getFragments().size() < 5) {
                    // Same tag scheme the remove handler rebuilds; with numericFragmentCount at 2
                    // the new card is tagged "numericField2" and also shows 2 as its number.
                    String tag = "numericField" + Services.numericFragmentCount;
                    getFragmentManager().beginTransaction().add(R.id.container_frame, ServiceDetails
                            .newInstance(Services.numericFragmentCount, 0), tag).commit();
                    Config.showToast(getActivity(), "Service Added!!");
                    // Only the newest card keeps a visible add button; the remove handler shows it
                    // again on the card it treats as last.
                    addFragment.setVisibility(View.GONE);
                    int size = getFragmentManager().getFragments().size();
                    // The counter is bumped after being used as tag suffix and card number, so the
                    // next add gets the following number.
                    Services.numericFragmentCount++;
                } else {
                    Config.showToast(getActivity(), "Maximum limit reached");
                }
            }
        });

        removeFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one card must remain, so removal needs more than one fragment in the
                // manager.
                if (getFragmentManager().getFragments().size() > 1) {

                    Fragment fragment = getFragmentManager().findFragmentById(R.id.container_frame);
                    // The shared counter goes down even when no fragment is found, keeping tag
                    // numbering in step with the card count.
                    Services.numericFragmentCount--;
                    if (fragment != null) {
                        Log.d(TAG, "onClick: remove transaction ");
                        getFragmentManager().beginTransaction().remove(fragment).commit();
                        Config.showToast(getActivity(), "Service Removed!!");
                    }
                    UserObject userObject;
                    if (management.isCountryIndia()) {
                        userObject = new IndianUser();
                    } else {
                        userObject = new ForeignUser();
                    }
                    // Collects the amount text of every remaining card, in tag order, as the input
                    // to the price calculations.
                    ArrayList<Double> amtList = new ArrayList<Double>();

                    int size = getFragmentManager().getFragments().size();
                    Log.d(TAG, "onClick: Remove fragment size_listner => " + size);

                    // Reads tags numericField1 up to numericField(size-1); with size 3 it reads
                    // numericField1 and numericField2 and re-shows the add button on
                    // numericField2.
                    for (int i = 1; i <= size - 1; i++) {
                        String tag = "numericField" + i;
                        double price;

                        // The amount text must parse as a number; the spinner handler always fills
                        // it with "0" or a service price.
                        price = Double.parseDouble(((ServiceDetails) getFragmentManager().findFragmentByTag(tag))
                                .textView_amount.getText().toString());

                        amtList.add(price);
                        if (i == (size - 1))
                            ((ServiceDetails) getFragmentManager().findFragmentByTag(tag)).addFragment.setVisibility(View.VISIBLE);


                    }
                    // calculatePayment gives the grand total. For India the pre-tax price and GST
                    // are shown and stored separately, and the total is stored as the with-tax
                    // amount.
                    double displayAmount = userObject.calculatePayment(amtList);
                    Log.e(TAG, "displayAmount : " + displayAmount);
                    ((Services) getActivity()).textView_total_amount_view.setText(((Services) getActivity()).currency_symbol
                            + " " + displayAmount);
                    if (management.isCountryIndia()) {

                        // For India the pre-tax sum and its GST are computed from the same amount
                        // list and written to separate views and fields.
                        double get_service_price = IndianUser.calculateServicePrice(amtList);
                        ((Services) getActivity()).textView_amount_view.setText(((Services) getActivity()).currency_symbol
                                + " " + get_service_price);
                        ((Services) getActivity()).textView_tax_amount_view.setText(((Services) getActivity()).currency_symbol
                                + " " + IndianUser.calculateGST(get_service_price));
                        ((Services) getActivity()).totalAllServiceAmountsWithTax = String.valueOf(displayAmount);
                        ((Services) getActivity()).totalAllServiceTax = String.valueOf(IndianUser.calculateGST(get_service_price));
                        ((Services) getActivity()).totalAllServiceAmounts = String.valueOf(get_service_price);
                    } else {
                        ((Services) getActivity()).totalAllServiceAmounts = String.valueOf(displayAmount);
                    }
                    Log.e(TAG, "displayAmount : " + displayAmount);
                } else {
                    Config.showToast(getActivity(), "Minimum limit reached");
                }
            }
        });

        display_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureDialog();
            }
        });

        // The optional exact date has no minimum date, so any day can be picked.
        textView_optionalDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar now = Calendar.getInstance();
                DatePickerDialog dpd = new DatePickerDialog();
                dpd.setAccentColor(getResources().getColor(R.color.new_toolbar_color));
                dpd.setCancelColor(getResources().getColor(R.color.white));
                dpd.setOkColor(getResources().getColor(R.color.white));
                dpd.vibrate(false);
                dpd.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, hence the +1; day 5 with month index 2 gives
                        // "5/3/" followed by the year, without zero padding.
                        textView_optionalDate.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                    }
                });
                dpd.show(getFragmentManager(), "DatePickerDialog");
            }
        });

        textView_datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                DatePickerDialog dpd = new DatePickerDialog();
                dpd.setAccentColor(getResources().getColor(R.color.new_toolbar_color));
                dpd.setCancelColor(getResources().getColor(R.color.white));
                dpd.setOkColor(getResources().getColor(R.color.white));
                dpd.vibrate(false);
                dpd.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        textView_datePicker.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                    }
                });
                Log.d(TAG, "onClick: spinner_services => " + spinner_services.getSelectedItemId());
                // condition to disable next 5 dates at every visit
                if (spinner_services.getSelectedItemId() != 6) {
                    now.add(Calendar.DATE, 5);
                }
                dpd.setMinDate(now);
                // Position 2 further limits the picker to non-Sunday days from the same five-day
                // offset.
                if (spinner_services.getSelectedItemId() == 2)
                    restrictSunday(dpd);
                dpd.show(getFragmentManager(), "DatePickerDialog1");
            }
        });
        Log.d(TAG, "onCreateView: ((Services)getActivity()).serviceList " + ((Services) getActivity()).getServiceNames());
        // Without service names the spinner gets no adapter and no selection listener, so the card
        // keeps its empty fields.
        if (((Services) getActivity()).getServiceNames() != null) {
            arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, ((Services) getActivity()).getServiceNames());
            arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner_services.setAdapter(arrayAdapter);
            spinner_services.setSelection(serviceSelection);
            spinner_services.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions 1 to 6 read serviceList at the same index, so serviceList and the
                    // spinner's name list must line up; every case clears the inputs first, so
                    // changing service drops typed text, dates and the photo.
                    switch (position) {
                        case 0:
                            // Position 0 has no serviceList entry and sets the amount to "0",
                            // which the remove handler's parse still accepts.
                            clearFields();
                            tvTelecastTiming.setVisibility(View.GONE);
                            textView_amount.setText("0");
                            cardViewImage.setVisibility(View.GONE);
                            cardViewExactDate.setVisibility(View.GONE);
                            editText_intention.setHint(getString(R.string.intention_wishes_prayer));
                            tvDedicatedByTitle.setText(getString(R.string.intention_wishes_prayer));
                            messageReadListener.onMessageRead();
                            break;
                        case 1:
                            clearFields();
                            teleTiming = ((Services) getActivity()).serviceList.get(1).getTelecastTiming();
                            Log.d(TAG, "onItemSelected: teleTiming => " + teleTiming);
                            // An empty timing string hides the telecast line instead of showing a
                            // bare label.
                            if (!teleTiming.equals("")) {
                                tvTelecastTiming.setVisibility(View.VISIBLE);
                                tvTelecastTiming.setText(getString(R.string.telecast_timing) + " " + teleTiming);
                            } else
                                tvTelecastTiming.setVisibility(View.GONE);
                            textView_amount.setText(((Services) getActivity()).serviceList.get(1).
                                    getServicePrice());
                            cardViewImage.setVisibility(View.GONE);
                            cardViewExactDate.setVisibility(View.GONE);
                            tvDedicatedByTitle.setText(getString(R.string.intention_wishes_prayer));
                            editText_intention.setHint(getString(R.string.intention_wishes_prayer));
                            messageReadListener.onMessageRead();
                            break;
                        case 2:
                            clearFields();
                            teleTiming = ((Services) getActivity()).serviceList.get(2).getTelecastTiming();
                            Log.d(TAG, "onItemSelected: teleTiming => " + teleTiming);
                            if (!teleTiming.equals("")) {
                                tvTelecastTiming.setVisibility(View.VISIBLE);
                                tvTelecastTiming.setText(getString(R.string.telecast_timing) + " " + teleTiming);
                            } else
                                tvTelecastTiming.setVisibility(View.GONE);
                            textView_amount.setText(((Services) getActivity()).serviceList.get(2).
                                    getServicePrice());
                            cardViewImage.setVisibility(View.GONE);
                            cardViewExactDate.setVisibility(View.GONE);
                            editText_intention.setHint(getString(R.string.intention_wishes_prayer));
                            tvDedicatedByTitle.setText(getString(R.string.intention_wishes_prayer));
                            messageReadListener.onMessageRead();
                            break;
                        case 3:
                            clearFields();
                            teleTiming = ((Services) getActivity()).serviceList.get(3).getTelecastTiming();
                            Log.d(TAG, "onItemSelected: teleTiming => " + teleTiming);
                            if (!teleTiming.equals("")) {
                                tvTelecastTiming.setVisibility(View.VISIBLE);
                                tvTelecastTiming.setText(getString(R.string.telecast_timing) + " " + teleTiming);
                            } else
                                tvTelecastTiming.setVisibility(View.GONE);
                            textView_amount.setText(((Services) getActivity()).serviceList.get(3).
                                    getServicePrice());
                            // Position 3 shows both the photo card and the exact date card,
                            // labelled "Birthday"; position 4 does the same with "Marriage Day".
                            cardViewImage.setVisibility(View.VISIBLE);
                            cardViewExactDate.setVisibility(View.VISIBLE);
                            textview_exact_day.setText("Birthday");
                            editText_intention.setHint("Dedicated by | Wishes");
                            tvDedicatedByTitle.setText("Dedicated by | Wishes");
                            messageReadListener.onMessageRead();
                            break;
                        case 4:
                            clearFields();
                            teleTiming = ((Services) getActivity()).serviceList.get(4).getTelecastTiming();
                            Log.d(TAG, "onItemSelected: teleTiming => " + teleTiming);
                            if (!teleTiming.equals("")) {
                                tvTelecastTiming.setVisibility(View.VISIBLE);
                                tvTelecastTiming.setText(getString(R.string.telecast_timing) + " " + teleTiming);
                            } else
                                tvTelecastTiming.setVisibility(View.GONE);
                            textView_amount.setText(((Services) getActivity()).serviceList.get(4).
                                    getServicePrice());
                            cardViewImage.setVisibility(View.VISIBLE);
                            cardViewExactDate.setVisibility(View.VISIBLE);
                            textview_exact_day.setText("Marriage Day");
                            editText_intention.setHint("Dedicated by | Wishes");
                            tvDedicatedByTitle.setText("Dedicated by | Wishes");
                            messageReadListener.onMessageRead();
                            break;
                        case 5:
                            clearFields();
                            teleTiming = ((Services) getActivity()).serviceList.get(5).getTelecastTiming();
                            Log.d(TAG, "onItemSelected: teleTiming => " + teleTiming);
                            if (!teleTiming.equals("")) {
                                tvTelecastTiming.setVisibility(View.VISIBLE);
                                tvTelecastTiming.setText(getString(R.string.telecast_timing) + " " + teleTiming);
                            } else
                                tvTelecastTiming.setVisibility(View.GONE);
                            textView_amount.setText(((Services) getActivity()).serviceList.get(5).
                                    getServicePrice());
                            // Position 5 asks for a photo but no exact date.
                            cardViewImage.setVisibility(View.VISIBLE);
                            cardViewExactDate.setVisibility(View.GONE);
                            editText_intention.setHint(getString(R.string.intention_wishes_prayer));
                            tvDedicatedByTitle.setText(getString(R.string.intention_wishes_prayer));
                            messageReadListener.onMessageRead();
                            break;
                        case 6:
                            clearFields();
                            teleTiming = ((Services) getActivity()).serviceList.get(6).getTelecastTiming();
                            Log.d(TAG, "onItemSelected: teleTiming => " + teleTiming);
                            if (!teleTiming.equals("")) {
                                tvTelecastTiming.setVisibility(View.VISIBLE);
                                tvTelecastTiming.setText(getString(R.string.telecast_timing) + " " + teleTiming);
                            } else
                                tvTelecastTiming.setVisibility(View.GONE);
                            textView_amount.setText(((Services) getActivity()).serviceList.get(6).
                                    getServicePrice());
                            cardViewImage.setVisibility(View.GONE);
                            cardViewExactDate.setVisibility(View.GONE);
                            // Position 6 uses a prayer dedication hint and hides both the photo
                            // and the exact date cards.
                            editText_intention.setHint("Dedicated by | Prayer");
                            tvDedicatedByTitle.setText("Dedicated by | Prayer");
                            messageReadListener.onMessageRead();
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }


        return view;
    }

    /**
     * Resets every user input on the card, including the photo placeholder, base64 string and
     * flag, so a new selection starts empty.
     */
    private void clearFields() {
        editText_dedicated.setText("");
        editText_intention.setText("");
        textView_optionalDate.setText("");
        textView_datePicker.setText("");
        display_photo.setImageResource(R.drawable.default_user);
        tvTelecastTiming.setText("");
        image_base64 = "";
        isImgInserted = false;
    }

    /**
     * Item 0 of the dialog opens the gallery and item 1 the camera; the result arrives in
     * onActivityResult under the matching request code.
     */
    private void showPictureDialog() {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getActivity());
        pictureDialog.setTitle("Select Action");
        String[] pictureDialogItems = {
                "Select photo from gallery",
                "Capture photo from camera"};
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                choosePhotoFromGallary();
                                break;
                            case 1:
                                takePhotoFromCamera();
                                break;
                        }
                    }
                });
        pictureDialog.show();
    }

    private void choosePhotoFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY);
    }

    private void takePhotoFromCamera() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA);
    }

    /**
     * Decodes the returned image, shows it, stores it as base64 JPEG at quality 15 and sets
     * isImgInserted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick or capture leaves the current image, base64 string and flag
        // untouched.
        if (resultCode != getActivity().RESULT_OK) {

            return;
        }
        if (requestCode == GALLERY) {
            if (data != null) {
                Uri contentURI = data.getData();
                try {
                    // Loads the full-size image behind the returned content URI; an IOException
                    // here leaves the view and the base64 string as they were.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), contentURI);
                    display_photo.setImageBitmap(bitmap);
                    image_base64 = encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 15);
                    Config.showToast(getActivity(), "Image Selected!");
                    // After setImageBitmap the drawable is a new bitmap drawable whose constant
                    // state differs from the placeholder's, so the flag is set.
                    if (!display_photo.getDrawable().getConstantState().equals
                            (getResources().getDrawable(R.drawable.default_user).getConstantState())) {
                        isImgInserted = true;
                    }
                } catch (IOException e) {
                    // A failed load clears the flag and shows the exception text as a toast.
                    isImgInserted = false;
                    Config.showToast(getActivity(), e.toString());
                }

            }

        } else if (requestCode == CAMERA && data != null && data.getExtras() != null) {
            // Without EXTRA_OUTPUT, the camera app returns only a small thumbnail bitmap in the
            // "data" extra. A result without extras is ignored.
            Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
            display_photo.setImageBitmap(thumbnail);
            image_base64 = encodeToBase64(thumbnail, Bitmap.CompressFormat.JPEG, 15);
            // Same placeholder comparison as the gallery branch, so a captured thumbnail also
            // marks the photo as inserted.
            if (!display_photo.getDrawable().getConstantState().equals
                    (getResources().getDrawable(R.drawable.default_user).getConstantState())) {
                isImgInserted = true;
            }
            Config.showToast(getActivity(), "Image Selected!");


        }
    }

    /**
     * Returns the size in megabytes as text; the first division is integer, so bytes are cut to
     * whole kilobytes first: 1,572,864 bytes gives 1536 KB and "1.5", while 1500 bytes gives 1 KB
     * and "9.765625E-4"; a missing file has length 0 and gives "0.0".
     */
    public String calculateFileSize(String filePath) {

        File file = new File(filePath);
        return Float.toString((file.length() / 1024) / 1024.0F);
    }

    /**
     * Compresses into memory and Base64-encodes the bytes; the DEFAULT flag wraps output with line
     * breaks every 76 characters.
     */
    private static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time if the host does not implement OnMessageReadListener, instead of
        // failing on the first spinner selection.
        Activity activity = (Activity) context;
        try {
            messageReadListener = (OnMessageReadListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must override onMessageReadListener...");
        }

    }

    /**
     * Limits the picker to a fixed list of allowed days, so Sundays and anything past the window
     * cannot be chosen.
     */
    private void restrictSunday(DatePickerDialog dpd) {
        List<Calendar> disabledDays = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.add(java.util.Calendar.DATE, 5);
        /*
         * Only days other than Sunday are selectable, over the next
         * 1000 days starting 5 days from today
         */
        for (int i = 0; i < 1000; i++) {
            if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                // The clone is needed because the same Calendar is advanced each pass; without it
                // every list entry would be one object ending 1000 days on. The 1000 days are 142
                // full weeks plus 6 days, so the list gets 857 or 858 days depending on the
                // starting weekday.
                disabledDays.add((Calendar) calendar.clone());
            }
            calendar.add(Calendar.DATE, 1);
        }
        Calendar[] disabledDaysArray = new Calendar[disabledDays.size()];
        disabledDays.toArray(disabledDaysArray);
        // setSelectableDays takes the list as the only allowed days, so the list named
        // disabledDays holds the days that stay selectable.
        dpd.setSelectableDays(disabledDaysArray);
    }

    /*** Callbacks to make sure the parent Activity has implemented this interface.*/
    public interface OnMessageReadListener {
        /**
         * Called after every spinner selection, once the card's amount and fields are updated, so
         * the host can react to the change.
         */
        void onMessageRead();
    }


}
