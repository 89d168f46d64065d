/*
 * Creates, edits or deletes one scheduled event for a room; the screen is opened with optional
 * "visitors", "event" and "room" extras. Without an event it starts a blank one. With an event it
 * fills in the name, date, time and chosen visitors. Visitors are added through VisitorSelector_,
 * which receives only those not yet chosen and returns one per result, and they are removed with
 * each row's button; the panel is redrawn from selectedVisitors after every change. Saving copies
 * the form into an EventWithRoom and posts a create when it has no id or an update when it has
 * one. Create, update and delete each finish with their own result code and return the event as an
 * extra to the caller.
 */
package com.valtelix.veelio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.carbs.android.library.MDDialog;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.valtelix.veelio.api.EventAPI;
import com.valtelix.veelio.api.UserAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.event.Event;
import com.valtelix.veelio.models.event.EventWithRoom;
import com.valtelix.veelio.models.room.Room;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.MyModalActivity;
import com.valtelix.veelio.utils.Utils;
import com.valtelix.veelio.utils.constants;
import com.valtelix.veelio.utils.controls.MyButton;
import com.valtelix.veelio.utils.controls.MyEditText;
import com.valtelix.veelio.utils.controls.MyTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Response;

@EActivity(R.layout.activity_create_event)
public class EventCreationActivity extends MyModalActivity {

    @ViewById
    MyEditText editTextName;

    @ViewById
    MyEditText editTextDate;

    @ViewById
    MyEditText editTextTime;

    @ViewById
    MyButton btnDeleteEvent;

    @ViewById
    MyButton btnSave;

    @ViewById
    MyButton btnAddVisitor;

    @ViewById
    MyTextView textHeader;

    @ViewById
    LinearLayout viewVisitors;

    /**
     * Room of the event. Its company is used to fetch visitors when none were passed in, and the
     * room is attached to the event on save.
     */
    private Room myRoom;
    /**
     * Event being edited. It is replaced with an empty Event when none was passed, so a null id
     * later means creation.
     */
    private Event myEvent;

    /**
     * Visitor list exactly as received from the extras; it may be null when no extras or no list
     * were passed.
     */
    private List<User> visitors;
    /**
     * Pool offered in the selector. It comes from the extras or, while still empty, from the
     * server on the first add click.
     */
    private List<User> allMyVisitors = new ArrayList<>();

    /**
     * Reused list, rebuilt each time the selector opens, holding allMyVisitors minus those already
     * selected.
     */
    private ArrayList<User> filteredVisitors = new ArrayList<>();
    /**
     * Visitors chosen for the event, in display order; the row positions in the panel are indexes
     * into this list.
     */
    private ArrayList<User> selectedVisitors = new ArrayList<>();

    @AfterViews
    @Override
    protected void init() {
        super.init();

        setTitle("");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Obtenemos todos los visitantes
            visitors = extras.getParcelableArrayList("visitors");
            // Obtenemos el evento si esta informado, si no lo creamos
            myEvent = extras.getParcelable("event");
            // Obtenemos la sala
            myRoom = extras.getParcelable("room");
        }

        // A copy of the list passed in is kept as the pool to choose from, so the add button can
        // skip the server request.
        if(visitors != null && visitors.size() > 0) {
            allMyVisitors = new ArrayList<>(visitors);
        }

        // When editing, the event's existing visitors start out selected.
        if(myEvent!=null && myEvent.getUsers() != null && myEvent.getUsers().size() > 0) {
            selectedVisitors.addAll(myEvent.getUsers());
        }

        if (myEvent == null) {
            // Acción de creación
            myEvent = new Event();

            textHeader.setText(Utils.getString(R.string.create_new_event_text));
            // The cancel label fits btnDeleteEventClick, which only closes the screen when the
            // event has no id.
            btnDeleteEvent.setText(Utils.getString(R.string.cancel));

        } else {
            // Acción de edición
            showEvent();

            textHeader.setText(Utils.getString(R.string.edit_event_text));
            btnDeleteEvent.setText(Utils.getString(R.string.delete_event));
        }
    }

    /**
     * Muestra la información de evento ya cargado
     */
    private void showEvent() {
        editTextName.setText(myEvent.getName());

        if (myEvent.getScheduledDate() != null) {
            // Both formats use the default locale and time zone. Joined with a space, they form
            // the same "dd/MM/yyyy HH:mm" pattern that btnSaveClick parses, so an unchanged edit
            // saves the same minute and drops any seconds.
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            editTextDate.setText(dateFormat.format(myEvent.getScheduledDate()));

            DateFormat hourFormat = new SimpleDateFormat("HH:mm");
            editTextTime.setText(hourFormat.format(myEvent.getScheduledDate()));
        }

        // On edit, the pool is reset to the list passed in, and anything already there is
        // discarded.
        allMyVisitors.clear();
        allMyVisitors.addAll(visitors);

        showSelectedVisitors();
    }

    /**
     * Vuelve a pintar el panel que muestra los visitantes seleccionados
     */
    private void showSelectedVisitors(){
        // The panel is rebuilt from scratch, so the positions captured by the remove buttons
        // always match the current list indexes.
        viewVisitors.removeAllViews();

        int position = 0;
        for(final User visitor : selectedVisitors ){
            View v = getLayoutInflater().inflate(R.layout.row_visitor,null);

            EditText editVisitor = v.findViewById(R.id.editVisitor);
            // Trimming removes the joining space when the name or the surname is empty.
            editVisitor.setText((visitor.getName()+" "+visitor.getSurname()).trim());

            ImageButton btnRemove = v.findViewById(R.id.btnRemove);
            // Captured index of this row. For example, removing row 0 of three redraws the panel,
            // and the old rows 1 and 2 become 0 and 1 with fresh listeners.
            final int finalPosition = position;
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // remove(int) removes by index, which is why the captured position must be
                    // current.
                    selectedVisitors.remove(finalPosition);
                    showSelectedVisitors();
                }
            });

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so each row gets a 20-pixel gap below it.
            layoutParams.setMargins(0,0,0,20);
            viewVisitors.addView(v,layoutParams);

            position++;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // INTENT_VISITORS_SELECTOR is the request code used by showVisitorsWindow. Any other code,
        // or a cancelled selection, leaves the list unchanged.
        if(requestCode==constants.INTENT_VISITORS_SELECTOR && resultCode==RESULT_OK) {
            // The selector returns a single visitor per result under the "visitor" key.
            User visitor = data.getParcelableExtra("visitor");

            if (selectedVisitors == null || selectedVisitors.size() <= 0) {
                selectedVisitors = new ArrayList<>();
            }

            // Duplicates are kept out earlier: showVisitorsWindow hands the selector only visitors
            // that are not yet selected.
            selectedVisitors.add(visitor);

            showSelectedVisitors();
        }
    }

    @Click({R.id.btnDate})
    void btnDateClick() {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's month is zero-based, hence the +1. For example, monthOfYear 0 and
                // dayOfMonth 7 give "07/01/" followed by the year, matching the dd/MM/yyyy parse
                // in btnSaveClick.
                editTextDate.setText(String.format("%02d", dayOfMonth) + "/" + String.format("%02d", (monthOfYear + 1)) + "/" + year);
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // The picker opens on today's date.
        dpd.show(getFragmentManager(), constants.DATEPICKER_EVENT_DATE);
    }

    @Click({R.id.btnTime})
    void btnTimeClicked() {
        Calendar now = Calendar.getInstance();
        TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                // The picker runs in 24-hour mode (last argument true) and the fields are
                // zero-padded, so 9 and 5 give "09:05"; the seconds value is ignored.
                editTextTime.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", (minute)));
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), true);
        tpd.show(getFragmentManager(), constants.DATEPICKER_EVENT_TIME);
    }

    @Click({R.id.btnAddVisitor})
    void btnAddVisitorClick() {
        // Si tenemos cargados todos los visitantes, no volvemos a consultar al servidor los visitantes
        // sino que mostramos lo que ya tenemos
        if (allMyVisitors != null && allMyVisitors.size() > 0) {
            showVisitorsWindow();

        } else {
            final KProgressHUD hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .show();

            UserAPI service = Utils.getRetroFitBuilder().create(UserAPI.class);
            // Fetches the users of the room's company, so myRoom must have been passed as an
            // extra.
            Call<List<User>> call = service.getUsersCompany(UserController.getController().getAuthorizationBearer(), myRoom.getCompany());
            call.enqueue(new retrofit2.Callback<List<User>>() {

                @Override
                public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                    hud.dismiss();

                    if (response.isSuccessful()) {
                        if(response.body()!=null){
                            // Keeps the server list as the pool, so later clicks reuse it without
                            // a request. An empty list leaves size 0, and the next click asks the
                            // server again.
                            allMyVisitors = response.body();

                            // The selector opens only when a body arrived; a successful response
                            // with no body does nothing visible.
                            showVisitorsWindow();
                        }

                    } else {
                        Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.error_getting_users));
                    }
                }

                @Override
                public void onFailure(Call<List<User>> call, Throwable t) {
                    hud.dismiss();
                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                }
            });
        }
    }

    /**
     * Muestra la ventana de selección de visitantes
     */
    private void showVisitorsWindow() {
        // Cleared first because the same list instance is reused every time the selector opens.
        filteredVisitors.clear();

        // Quitar los visitantes que ya han sido añadidos al rellenar los datos
        for (User visitor : allMyVisitors) {
            boolean found = false;

            for (User selectedVisitor : selectedVisitors) {
                // Matching is by id. A selected entry with a null id never matches, so no pool
                // visitor is filtered out because of it.
                if (selectedVisitor != null && selectedVisitor.getId() != null &&
                        selectedVisitor.getId().equals(visitor.getId())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                filteredVisitors.add(visitor);
            }
        }

        Intent intent = new Intent(this, VisitorSelector_.class);
        intent.putExtra("visitors", filteredVisitors);
        intent.putExtra("isModal", true);
        // The chosen visitor comes back through onActivityResult under INTENT_VISITORS_SELECTOR.
        startActivityForResult(intent, constants.INTENT_VISITORS_SELECTOR);
    }

    @Click({R.id.btnSave})
    void btnSaveClick() {
        // Comprobamos que se hayan informado todos los datos
        if (editTextName.getText().toString().isEmpty() || editTextDate.getText().toString().isEmpty() ||
                editTextTime.getText().toString().isEmpty() || selectedVisitors == null || selectedVisitors.size() <= 0) {
            // Saving needs a name, a date, a time and at least one visitor; otherwise nothing is
            // sent.
            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.empty_fields));

        } else {
            // Recogemos la información mostrada y se la establecemos al evento
            EventWithRoom event = new EventWithRoom();
            // Keeps the id of the event being edited. A new event has a null id, which selects
            // createEvent below.
            event.setId(myEvent.getId());
            event.setName(editTextName.getText().toString());
            event.setUsers(selectedVisitors);
            event.setRoom(myRoom);

            try {
                DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                // Date and time text are joined with a space before parsing; for example, "07/01/"
                // plus a year, a space and "09:05". If parsing throws, the event is sent with no
                // scheduled date set.
                Date date = format.parse(editTextDate.getText().toString()+" "+editTextTime.getText().toString());
                event.setScheduledDate(date);

            } catch (Exception e){}

            if (event.getId() == null) {
                // Crear evento
                createEvent(event);

            } else {
                // Actualizar evento
                updateEvent(event);
            }
        }
    }

    /**
     * Crea un evento
     * @param event Evento
     */
    private void createEvent(EventWithRoom event) {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .show();

        EventAPI service = Utils.getRetroFitBuilder().create(EventAPI.class);
        // The create call returns the stored event from the server.
        Call<Event> call = service.createEvent(UserController.getController().getAuthorizationBearer(), event);
        call.enqueue(new retrofit2.Callback<Event>() {

            @Override
            public void onResponse(Call<Event> call, Response<Event> response) {
                hud.dismiss();

                if (response.isSuccessful()) {
                    if(response.body()!=null){
                        Intent resultIntent = new Intent();
                        // The server's copy goes back to the caller under "event" with RESULT_OK.
                        // A success with no body leaves the screen open without a message.
                        resultIntent.putExtra("event", response.body());
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }

                } else {
                    switch(response.code()){
                        case 404:
                            // A 404 on create is reported to the user as the room not being found.
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.room_not_found));
                            break;

                        default:
                            Log.i("CODE", ""+response.code());
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<Event> call, Throwable t) {
                hud.dismiss();
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
            }
        });
    }

    /**
     * Actualiza un evento
     * @param event Evento
     */
    private void updateEvent(final EventWithRoom event) {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .show();

        EventAPI service = Utils.getRetroFitBuilder().create(EventAPI.class);
        // The event parameter is final so the callback below can return it to the caller.
        Call<Void> call = service.updateEvent(UserController.getController().getAuthorizationBearer(), event);
        call.enqueue(new retrofit2.Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                hud.dismiss();

                if (response.isSuccessful()) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("event", event);
                    // Result code INTENT_EVENT_CREATION_UPDATE tells the caller the event was
                    // updated. The event returned is the one sent here, not one from the server.
                    setResult(constants.INTENT_EVENT_CREATION_UPDATE, resultIntent);
                    finish();

                } else {
                    switch(response.code()){
                        case 404:
                            // A 404 on update is reported to the user as the room not being found,
                            // as with create.
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.room_not_found));
                            break;

                        default:
                            Log.i("CODE", ""+response.code());
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                hud.dismiss();
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
            }
        });
    }

    @Click({R.id.btnDeleteEvent})
    void btnDeleteEventClick() {
        // Si el evento no tiene id es porque es un evento que se está creando
        if(myEvent==null || myEvent.getId()==null){
            // An unsaved event has nothing on the server to delete, so the button acts as cancel
            // and just closes the screen.
            finish();

        // Si no, es un evento que se está editando
        } else {
            // Preguntamos al usuario si quiere borrar el evento
            new MDDialog.Builder(this).setMessages(new String[]{Utils.getString(R.string.delete_event_text)})
                    .setTitle(Utils.getString(R.string.delete_event))
                    .setNegativeButton(Utils.getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    })
                    .setPositiveButton(Utils.getString(R.string.accept), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The deletion request is sent only after the user confirms.
                            deleteEvent(myEvent);
                        }
                    })
                    .setPrimaryTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setWidthMaxDp(600)
                    .create().show();
        }
    }

    /**
     * Borra un evento
     * @param event Evento a borrar
     */
    private void deleteEvent(final Event event) {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .show();

        EventAPI service = Utils.getRetroFitBuilder().create(EventAPI.class);
        // The request path is built from the event id, so an id of 42 gives "event/42/delete", and
        // the token goes alongside it. Both the path and the returned extra use the field myEvent,
        // which is the same object passed in from btnDeleteEventClick.
        Call<Void> call = service.deleteEvent("event/"+myEvent.getId()+"/delete", UserController.getController().getAuthorizationBearer());
        call.enqueue(new retrofit2.Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                hud.dismiss();

                if (response.isSuccessful()) {
                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.event_deleted));
                    Intent resultIntent = new Intent();
                    // The caller gets back the deleted event so it can tell which one to drop.
                    resultIntent.putExtra("event", myEvent);
                    // Result code INTENT_EVENT_CREATION_DELETE tells the caller the event was deleted.
                    setResult(constants.INTENT_EVENT_CREATION_DELETE, resultIntent);
                    finish();

                } else {
                    // Any non-success code shows the generic error and keeps the screen open for
                    // another try.
                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                hud.dismiss();
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
            }
        });
    }
}
