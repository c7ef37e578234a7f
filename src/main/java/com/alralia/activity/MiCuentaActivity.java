/*
 * Shows the signed-in user's profile (AppSettings.userProfile) as an editable form and sends the
 * edited fields to the server. onCreate binds the views and starts LoadConfigTask, which fetches
 * the edit permissions; once they are parsed, loadUserData fills the form from the cached profile
 * and makes each forbidden field read-only. guardar compares every field with the cache, writes
 * each change into the cache, collects it as a POST parameter and, if any were collected, starts
 * UpdateTask to send them. Parameters from a send that failed are kept in unsentParams and go out
 * again with the next guardar, so the order is: permissions loaded, then form filled, then saves.
 */
package com.alralia.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.ProfileEditPermissions;
import com.b.a.ReservationDetail;
import com.common.net.ApiClient;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.psapp_bodyfactory.R;
import com.alralia.base.BaseActivity;
import com.alralia.gestores.SecureHasher;
import com.alralia.util.AppSettings;
import com.alralia.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiCuentaActivity extends BaseActivity implements com.fourmob.datetimepicker.date.DatePickerDialog.OnDateSetListener {
    /**
     * Both messages are reset to empty at the start of each guardar.
     */
    String errorMessage = "";
    String statusMessage = "";
    /**
     * Entries for the province spinner, in adapter order. loadUserData selects the entry that
     * matches the stored province without regard to accents, and guardar sends the selected entry
     * exactly as written here.
     */
    String[] provinceNames = {"\u00c1lava", "Albacete", "Alicante", "Almer\u00eda", "Asturias", "\u00c1vila", "Badajoz", "Barcelona", "Burgos", "C\u00e1ceres", "C\u00e1diz", "Cantabria", "Castell\u00f3n", "Ciudad Real", "C\u00f3rdoba", "La Coru\u00f1a", "Cuenca", "Gerona", "Granada", "Guadalajara", "Guip\u00fazcoa", "Huelva", "Huesca", "Islas Baleares", "Ja\u00e9n", "Le\u00f3n", "L\u00e9rida", "Lugo", "Madrid", "M\u00e1laga", "Murcia", "Navarra", "Orense", "Palencia", "Las Palmas", "Pontevedra", "La Rioja", "Salamanca", "Segovia", "Sevilla", "Soria", "Tarragona", "Santa Cruz de Tenerife", "Teruel", "Toledo", "Valencia", "Valladolid", "Vizcaya", "Zamora", "Zaragoza"};
    /**
     * Parallel to streetTypeNames: the same index is the same street type, e.g. index 1 is "C" and
     * "Calle". The spinner shows the names; guardar sends the code at the selected position and
     * loadUserData looks up the stored code's index here.
     */
    String[] streetTypeCodes = {"AV", "C", "CA", "CO", "CR", "GL", "PA", "PL", "PS", "R", "UR"};
    String[] streetTypeNames = {"Avenida", "Calle", "Camino", "Callej\u00f3n", "Carretera", "Glorieta", "Paseo", "Plaza", "Pasaje", "Ronda", "Urbanizacion"};
    /**
     * Set to false at the start of each guardar.
     */
    public boolean canSave = false;
    /**
     * True only after the permissions response has been parsed; the LoadConfigTask constructor
     * clears it. It decides whether showAddressPanel opens the panel and whether fecha starts the
     * picker from the stored birth date.
     */
    public boolean dataLoaded = false;
    /**
     * While false, the bank-account TextWatchers do not move the focus; loadUserData clears it
     * while it fills those fields.
     */
    public boolean autoAdvance = true;
    /**
     * Rebuilt by every guardar and filled through addParam, except for idPersona, which guardar
     * appends directly.
     */
    public List<org.apache.http.NameValuePair> postParams;
    // What the last save sent and the server did not take; the next save sends it again.
    List<NameValuePair> unsentParams = new ArrayList<>();
    /**
     * Null until the permissions response is parsed. loadUserData reads its flags without a null
     * check, so it runs only from handleConfigResponse after this is set; fecha does check for
     * null.
     */
    public ProfileEditPermissions configuration;

    /**
     * Set by showAddressPanel and cleared by cerrar, so cerrar rebuilds the address text only when
     * the panel was actually open.
     */
    public boolean addressPanelVisible = false;

    /**
     * Set only by addParam, so idPersona (appended directly) never counts as a change. guardar
     * starts UpdateTask only when this is true.
     */
    private boolean hasPendingChanges = false;


    public EditText nameEditText;
    public EditText dniEditText;
    public EditText surnamesEditText;
    public EditText nickEditText;
    public EditText addressEditText;
    public EditText townEditText;
    public EditText postalCodeEditText;
    public EditText mobileEditText;
    public EditText phoneEditText;
    public EditText emailEditText;
    public EditText verifyEmailEditText;
    public EditText bankEntityEditText;
    public EditText branchEditText;
    public EditText checkDigitEditText;
    public EditText accountEditText;
    public EditText passwordEditText;
    public EditText confirmPasswordEditText;

    public EditText streetNameEditText;
    public EditText streetNumberEditText;
    public EditText floorEditText;
    public EditText doorEditText;
    public EditText blockEditText;
    public EditText stairsEditText;


    public RadioButton maleRadioButton;
    public RadioButton femaleRadioButton;
    public TextView birthDateTextView;
    public Spinner provinceSpinner;
    public Spinner streetTypeSpinner;
    public ProgressBar progressBar;
    public RelativeLayout extendedAddressLayout;

    /**
     * Both strings are uppercased and the five accented vowels Á, É, Í, Ó, Ú are replaced by plain
     * letters before a case-insensitive compare, e.g. "Ávila" and "avila" both become "AVILA" and
     * match. Other marks such as Ñ or Ü are kept, so "La Coruña" matches only a stored value that
     * also has Ñ.
     */
    private boolean equalsIgnoreAccents(String mainString, String secondString) {

        return mainString.toUpperCase().replace("\u00c1", "A").replace("\u00c9", "E").replace("\u00da", "U").replace("\u00cd", "I").replace("\u00d3", "O").
                equalsIgnoreCase(secondString.toUpperCase().
                        replace("\u00c1", "A").replace("\u00c9", "E").replace("\u00da", "U").replace("\u00cd", "I").replace("\u00d3", "O"));
    }

    /**
     * Greys the text, removes focus so the keyboard cannot open, and makes a tap show the "not
     * allowed" snackbar instead.
     */
    public void makeReadOnly(EditText view) {
        view.setTextColor(Color.GRAY);
        view.setOnClickListener(createReadOnlyClickListener());
        view.setFocusable(false);

    }

    /**
     * Read by guardar. When neither button is checked, guardar keeps its default "H".
     */
    RadioGroup sexRadioGroup;


    @Override
    public void onDateSet(com.fourmob.datetimepicker.date.DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        // The picker counts months from 0. Day and month are padded to two digits and joined with
        // dashes, e.g. 5, 2 (March) and 1990 give "05-03-1990". That is the format guardar expects
        // when it reorders the birth date.
        String day = Integer.toString(dayOfMonth);
        String month = Integer.toString(monthOfYear + 1);

        if (dayOfMonth <= 9) {
            day = "0" + day;
        }
        if (monthOfYear + 1 <= 9) {
            month = "0" + month;
        }


        birthDateTextView.setText(day + "-" + month + "-" + year);

    }

    /**
     * The whole text is spanned white before the snackbar is shown on the view with id snackbar.
     */
    public void showSnackbar(String texto) {
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(MiCuentaActivity.this, R.color.white));
        SpannableStringBuilder snackbarText = new SpannableStringBuilder(texto);
        snackbarText.setSpan(foregroundColorSpan, 0, snackbarText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        Snackbar.make(findViewById(R.id.snackbar), snackbarText, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Every change guardar finds goes through here, so a single call is enough to make guardar
     * send a request.
     */
    public void addParam(String paramName, String paramValue) {

        postParams.add(new BasicNameValuePair(paramName, paramValue));
        hasPendingChanges = true;
    }

    /**
     * Closing the panel rebuilds the single-line address from the detail fields, so the address
     * field shows what was typed in the panel. When the panel is not open it does nothing.
     */
    public void cerrar(View view) {
        if (addressPanelVisible) {
            extendedAddressLayout.setVisibility(View.INVISIBLE);
            addressPanelVisible = false;
            updateAddressText();
        }

    }


    /**
     * The picker opens only when the permissions are loaded and allow editing the birth date. It
     * starts from today until the profile data is loaded. After that it starts from the stored
     * year-month-day date, or from today when that date is missing or shorter than ten characters.
     */
    public void fecha(View view) {
        if (configuration != null && configuration.editBirthDate) {
            Calendar birthDate = Calendar.getInstance();
            DatePickerDialog datePicker;
            if (!dataLoaded)
                datePicker = DatePickerDialog.newInstance(MiCuentaActivity.this, birthDate.get(Calendar.YEAR), birthDate.get(Calendar.MONTH), birthDate.get(Calendar.DAY_OF_MONTH), false);
            else {
                // The stored date is read as year-month-day: the year comes from characters 0–3,
                // the month from 5–6 (less one, as the picker counts from 0) and the day from 8–9.
                if (AppSettings.userProfile.getBirthDate() != null && AppSettings.userProfile.getBirthDate().length() >= 10) {
                    String data = AppSettings.userProfile.getBirthDate().substring(0, 10);
                    datePicker = DatePickerDialog.newInstance(MiCuentaActivity.this, Integer.parseInt(data.substring(0, 4)), Integer.parseInt(data.substring(5, 7)) - 1, Integer.parseInt(data.substring(8, 10)), false);

                } else datePicker = DatePickerDialog.newInstance(MiCuentaActivity.this, birthDate.get(Calendar.YEAR), birthDate.get(Calendar.MONTH), birthDate.get(Calendar.DAY_OF_MONTH), false);

            }

            //PLUGIN DE SELECCION DE FECHAS
            String title = getString(R.string.SeleccionarFecha);
            // Years from 1910 up to the current year can be picked.
            datePicker.setYearRange(1910, birthDate.get(Calendar.YEAR));
            datePicker.setVibrate(false);
            datePicker.show(getSupportFragmentManager(), title);
        } else {
            // Same message as the read-only listener, but spanned in colorEstilo rather than the
            // white used by showSnackbar.
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(MiCuentaActivity.this, R.color.colorEstilo));
            SpannableStringBuilder snackbarText = new SpannableStringBuilder(getString(R.string.NoPermitirCambiarDato));
            snackbarText.setSpan(foregroundColorSpan, 0, snackbarText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            Snackbar.make(findViewById(R.id.snackbar), snackbarText, Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Reads every form field once, then checks them in a fixed order against
     * AppSettings.userProfile. Each change goes through addParam and is written into the cache at
     * once, before the server answers. Parameters from a failed earlier save are then added back.
     * When anything is pending, UpdateTask posts the list; otherwise a "no changes detected"
     * snackbar is shown.
     */
    public void guardar(View view) {
        errorMessage = "";
        statusMessage = "";
        // Every save starts with a fresh parameter list and flags. UpdateTask keeps the list it was
        // started with.
        postParams = new ArrayList<>();
        canSave = false;
        hasPendingChanges = false;

        String name = nameEditText.getText().toString();
        String dni = dniEditText.getText().toString();
        String surnames = surnamesEditText.getText().toString();
        String nick = nickEditText.getText().toString();
        String address = addressEditText.getText().toString();
        String town = townEditText.getText().toString();
        String postalCode = postalCodeEditText.getText().toString();
        String province = provinceSpinner.getSelectedItem().toString();
        String mobile = mobileEditText.getText().toString();
        String phone = phoneEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String verifyEmail = verifyEmailEditText.getText().toString();
        String account = bankEntityEditText.getText().toString() + branchEditText.getText().toString() + checkDigitEditText.getText().toString() + accountEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String confirmedPassword = confirmPasswordEditText.getText().toString();
        // The default stands when no radio button is checked, so gender is never empty and needs
        // no emptiness check below.
        String gender = "H";
        String birthDate = birthDateTextView.getText().toString();
        switch (sexRadioGroup.getCheckedRadioButtonId()) {
            case R.id.hombre:
                gender = "H";
                break;
            case R.id.mujer:
                gender = "M";
                break;

        }

        // Only fields that changed and are not empty are sent
        if (!dni.equals(AppSettings.userProfile.getNif()) && !dni.equalsIgnoreCase("")) {
            addParam("DNI", dni);
            AppSettings.userProfile.setNif(dni);
        }
        if (!name.equals(AppSettings.userProfile.getFirstName()) && !name.equalsIgnoreCase("")) {
            addParam("Nombre", name);
            AppSettings.userProfile.setFirstName(name);
        }
        if (!surnames.equals(AppSettings.userProfile.getLastName()) && !surnames.equalsIgnoreCase("")) {
            addParam("Apellidos", surnames);
            AppSettings.userProfile.setLastName(surnames);
        }
        if (!nick.equals(AppSettings.userProfile.getNickname()) && !nick.equalsIgnoreCase("")) {
            addParam("Nick", nick);
            AppSettings.userProfile.setNickname(nick);
        }
        if (!gender.equals(AppSettings.userProfile.getGender())) {
            addParam("Sexo", gender);
            AppSettings.userProfile.setGender(gender);
        }

        // The stored date is year-month-day; swapping its first four and last two characters gives
        // the day-month-year form the text view shows, e.g. "1990-03-05..." becomes "05-03-1990",
        // so the two can be compared directly.
        if (AppSettings.userProfile.getBirthDate().length() >= 10) {
            String currentBirthDate = AppSettings.userProfile.getBirthDate().substring(0, 10);
            currentBirthDate = currentBirthDate.substring(8, 10) + currentBirthDate.substring(4, 8) + currentBirthDate.substring(0, 4);
            if (!birthDate.equals(currentBirthDate) && !birthDate.equalsIgnoreCase("")) {
                // The displayed "05-03-1990" is reordered back: characters 6–9 "1990", 2–5 "-03-"
                // and 0–1 "05" give "1990-03-05T00:00:00" for the cache. The parameter itself is
                // sent in the displayed day-month-year form.
                String newBirthDate = birthDate.substring(6, 10) + birthDate.substring(2, 6) + birthDate.substring(0, 2) + "T00:00:00";
                addParam("FechaDeNacimiento", birthDate);
                AppSettings.userProfile.setBirthDate(newBirthDate);
            }
        }
        // With an address breakdown cached, the address is edited through the detail panel fields;
        // otherwise the free-text address field is compared directly.
        if (AppSettings.userProfile.getAddressDetail() != null) {

            boolean addressEdited = false;
            ReservationDetail address_detail = AppSettings.userProfile.getAddressDetail();
            if (address_detail != null) {


                // Each detail field is checked only when its stored value is non-empty, and
                // compared without regard to case. For the street type, the code at the spinner's
                // position is compared with the stored code.
                if (address_detail.getStreetType() != null && !address_detail.getStreetType().equalsIgnoreCase("") && !streetTypeCodes[streetTypeSpinner.getSelectedItemPosition()].equalsIgnoreCase(address_detail.getStreetType())) {
                    addParam("DireccionTipoDeVia", streetTypeCodes[streetTypeSpinner.getSelectedItemPosition()]);
                    address_detail.setStreetType(streetTypeCodes[streetTypeSpinner.getSelectedItemPosition()]);
                    updateAddressText();
                    addressEdited = true;
                }
                if (address_detail.getStreetName() != null && !address_detail.getStreetName().equalsIgnoreCase("") && !streetNameEditText.getText().toString().equalsIgnoreCase(address_detail.getStreetName())) {
                    addParam("DireccionNombreVia", streetNameEditText.getText().toString());
                    address_detail.setStreetName(streetNameEditText.getText().toString());
                    updateAddressText();
                    addressEdited = true;
                }
                if (address_detail.getStreetNumber() != null && !address_detail.getStreetNumber().equalsIgnoreCase("") && !streetNumberEditText.getText().toString().equalsIgnoreCase(address_detail.getStreetNumber())) {
                    addParam("DireccionNumero", streetNumberEditText.getText().toString());
                    address_detail.setStreetNumber(streetNumberEditText.getText().toString());
                    updateAddressText();
                    addressEdited = true;
                }
                if (address_detail.getFloor() != null && !address_detail.getFloor().equalsIgnoreCase("") && !floorEditText.getText().toString().equalsIgnoreCase(address_detail.getFloor())) {
                    addParam("DireccionPiso", floorEditText.getText().toString());
                    address_detail.setFloor(floorEditText.getText().toString());
                    updateAddressText();
                    addressEdited = true;
                }
                if (address_detail.getDoor() != null && !address_detail.getDoor().equalsIgnoreCase("") && !doorEditText.getText().toString().equalsIgnoreCase(address_detail.getDoor())) {
                    addParam("DireccionPuerta", doorEditText.getText().toString());
                    address_detail.setDoor(doorEditText.getText().toString());
                    updateAddressText();
                    addressEdited = true;
                }
                if (address_detail.getBlock() != null && !address_detail.getBlock().equalsIgnoreCase("") && !blockEditText.getText().toString().equalsIgnoreCase(address_detail.getBlock())) {
                    addParam("DireccionBloque", blockEditText.getText().toString());
                    address_detail.setBlock(blockEditText.getText().toString());
                    updateAddressText();
                    addressEdited = true;
                }
                blockEditText.setText(address_detail.getBlock());
                if (address_detail.getStairs() != null && !address_detail.getStairs().equalsIgnoreCase("") && !stairsEditText.getText().toString().equalsIgnoreCase(address_detail.getStairs())) {
                    addParam("DireccionEscalera", stairsEditText.getText().toString());
                    address_detail.setStairs(stairsEditText.getText().toString());
                    updateAddressText();
                    addressEdited = true;
                }
                // When any detail field changed, the combined address text is sent and cached as
                // well, next to the individual parts.
                if (addressEdited) {
                    addParam("Direccion", address);
                    AppSettings.userProfile.setAddress(address);
                }

                AppSettings.userProfile.setAddressDetail(address_detail);
            }

        } else {
            // Without a breakdown, the single-line address is sent when it differs from the cache
            // and is not empty.
            if (!address.equals(AppSettings.userProfile.getAddress()) && !address.equalsIgnoreCase("")) {
                addParam("Direccion", address);
                AppSettings.userProfile.setAddress(address);
            }
        }
        if (!town.equals(AppSettings.userProfile.getCity()) && !town.equalsIgnoreCase("")) {
            addParam("Localidad", town);
            AppSettings.userProfile.setCity(town);
        }
        if (!postalCode.equals(AppSettings.userProfile.getPostalCode()) && !postalCode.equalsIgnoreCase("")) {
            addParam("CP", postalCode);
            AppSettings.userProfile.setPostalCode(postalCode);
        }
        // The spinner value and the stored province are compared without accents. The value sent
        // and cached still keeps its accents.
        if (!equalsIgnoreAccents(province, AppSettings.userProfile.getProvince()) && !province.equalsIgnoreCase("")) {
            addParam("Provincia", province);
            AppSettings.userProfile.setProvince(province);
        }
        if (!mobile.equals(AppSettings.userProfile.getMobile()) && !mobile.equalsIgnoreCase("")) {
            addParam("Movil", mobile);
            AppSettings.userProfile.setMobile(mobile);
        }
        if (!phone.equals(AppSettings.userProfile.getPhone()) && !phone.equalsIgnoreCase("")) {
            addParam("Telefono", phone);
            AppSettings.userProfile.setPhone(phone);
        }
        // The email is sent only when the verification field holds the same text.
        if (!email.equals(AppSettings.userProfile.getEmail()) && email.equals(verifyEmail) && !email.equalsIgnoreCase("")) {
            addParam("Email", email);
            AppSettings.userProfile.setEmail(email);
        }
        // The four bank fields are joined into one string, e.g. "1234"+"5678"+"90"+"1234567890",
        // and compared with the cached account without regard to case.
        if (!account.equalsIgnoreCase(AppSettings.userProfile.getBankAccount()) && !account.equalsIgnoreCase("") && !account.equalsIgnoreCase("")) {
            addParam("Banco", account);
            AppSettings.userProfile.setBankAccount(account);
        }
        // The password is sent when both fields match, are non-empty and hold no "**", so the
        // placeholder never goes out. It is not written into the cached profile.
        if (password.equals(confirmedPassword) && !password.equalsIgnoreCase("") && !password.contains("**")) {
            addParam("Contrasena", password);
        }


        // guardar already wrote what a failed save sent into the cache, so the checks above miss
        // it; it goes again unless its field changed since.
        for (NameValuePair unsent : unsentParams) {
            // idPersona is always skipped because it is appended fresh below. Any name already in
            // postParams is skipped too, so a field edited again sends only its new value. E.g.
            // unsent {Movil, idPersona} plus a new Movil sends only the new Movil.
            boolean changedAgain = unsent.getName().equals("idPersona");
            for (NameValuePair param : postParams) changedAgain |= param.getName().equals(unsent.getName());
            if (!changedAgain) addParam(unsent.getName(), unsent.getValue());
        }

        if (hasPendingChanges) {
            // Added after the retry loop and outside addParam, so it is sent with every request
            // but never makes one happen on its own.
            postParams.add(new BasicNameValuePair("idPersona", Integer.toString(AppSettings.userProfile.getIdPersona())));
            SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
            UpdateTask updateTask = new UpdateTask();

            try {
                // The URL carries the installation id and its hashed secret; the parameters travel
                // in the POST body.
                updateTask.execute(new String[]{"https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "MiCuenta/PostActualizarPersona?" + "secretKey=" + hasher.hashIdWithSecret(AppSettings.installationId) + "&idInstalacion=" + Integer.toString(AppSettings.installationId)});
            } catch (Exception e) {
                // When the task cannot be started, the whole list, including idPersona, is kept
                // for the next save.
                unsentParams = postParams;
            }
        } else showSnackbar(getString(R.string.NoDetectadoCambiosDatos));


    }

    /**
     * Joins the spinner's street type name and the six detail fields with single spaces, e.g.
     * "Calle Mayor 3 2 B  " when block and stairs are empty; empty fields still leave their
     * spaces.
     */
    public void updateAddressText() {

        String addressText = streetTypeSpinner.getSelectedItem().toString() + " ";
        addressText = addressText + streetNameEditText.getText() + " ";
        addressText = addressText + streetNumberEditText.getText() + " ";
        addressText = addressText + floorEditText.getText() + " ";
        addressText = addressText + doorEditText.getText() + " ";
        addressText = addressText + blockEditText.getText() + " ";
        addressText = addressText + stairsEditText.getText();
        addressEditText.setText(addressText);


    }

    /**
     * The detail panel opens only once the profile data has been loaded.
     */
    public void showAddressPanel() {
        if (dataLoaded) {
            extendedAddressLayout.setVisibility(View.VISIBLE);
            addressPanelVisible = true;
        }


    }

    /**
     * A new listener is made for each read-only field; each shows the "not allowed" snackbar.
     */
    public View.OnClickListener createReadOnlyClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSnackbar(getString(R.string.NoPermitirCambiarDato));
            }
        };
    }

    /**
     * Copies each non-null cached value into its field, then makes the field read-only when the
     * matching permission flag is false. It must run after configuration is set.
     */
    public void loadUserData() {
        if (AppSettings.userProfile.getNif() != null) {
            dniEditText.setText(AppSettings.userProfile.getNif());
            if (!configuration.editNif) makeReadOnly(dniEditText);
        }
        if (AppSettings.userProfile.getFirstName() != null) {
            nameEditText.setText(AppSettings.userProfile.getFirstName());
            if (!configuration.editName) makeReadOnly(nameEditText);
        }
        if (AppSettings.userProfile.getLastName() != null) {
            surnamesEditText.setText(AppSettings.userProfile.getLastName());
            if (!configuration.editSurnames) makeReadOnly(surnamesEditText);
        }
        if (AppSettings.userProfile.getNickname() != null) {
            nickEditText.setText(AppSettings.userProfile.getNickname());
            if (!configuration.editNickname) makeReadOnly(nickEditText);
        }
        if (AppSettings.userProfile.getGender() != null) {
            // Any stored value other than "H", in any case, checks the female button.
            if (AppSettings.userProfile.getGender().equalsIgnoreCase("H"))
                maleRadioButton.setChecked(true);
            else
                femaleRadioButton.setChecked(true);
            if (!configuration.editGender) {
                maleRadioButton.setEnabled(false);
                femaleRadioButton.setEnabled(false);
            }
        }
        // The stored birth date is reordered from year-month-day to day-month-year for display, in
        // the same way guardar does it, when it is long enough to hold a date.
        if (AppSettings.userProfile.getBirthDate() != null && AppSettings.userProfile.getBirthDate().length() >= 10) {
            String data = AppSettings.userProfile.getBirthDate().substring(0, 10);
            data = data.substring(8, 10) + data.substring(4, 8) + data.substring(0, 4);
            birthDateTextView.setText(data);
        }
        if (AppSettings.userProfile.getAddress() != null) {
            addressEditText.setText(AppSettings.userProfile.getAddress());
            if (!configuration.editAddress) makeReadOnly(addressEditText);
            else if (AppSettings.userProfile.getAddressDetail() != null) {
                addressEditText.setFocusable(false);
                TextInputLayout targetLayout = (TextInputLayout) findViewById(R.id.direccion);
                targetLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddressPanel();
                    }
                });
                addressEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddressPanel();
                    }
                });
                ReservationDetail address_detail = AppSettings.userProfile.getAddressDetail();
                if (address_detail != null) {

                    if (address_detail.getStreetName() != null && !address_detail.getStreetName().equalsIgnoreCase(""))
                        streetNameEditText.setText(address_detail.getStreetName());
                    if (address_detail.getStreetNumber() != null && !address_detail.getStreetNumber().equalsIgnoreCase(""))
                        streetNumberEditText.setText(address_detail.getStreetNumber());
                    if (address_detail.getFloor() != null && !address_detail.getFloor().equalsIgnoreCase(""))
                        floorEditText.setText(address_detail.getFloor());
                    if (address_detail.getDoor() != null && !address_detail.getDoor().equalsIgnoreCase(""))
                        doorEditText.setText(address_detail.getDoor());
                    if (address_detail.getBlock() != null && !address_detail.getBlock().equalsIgnoreCase(""))
                        blockEditText.setText(address_detail.getBlock());
                    if (address_detail.getStairs() != null && !address_detail.getStairs().equalsIgnoreCase(""))
                        stairsEditText.setText(address_detail.getStairs());
                    if (address_detail.getStreetType() != null && !address_detail.getStreetType().equalsIgnoreCase("")) {
                        // Finds the index of the stored code in streetTypeCodes, ignoring case,
                        // and selects the same index in the spinner, whose entries are
                        // streetTypeNames.
                        int counter = 0;
                        for (String streetTypeAbbr : streetTypeCodes) {

                            if (address_detail.getStreetType().equalsIgnoreCase(streetTypeAbbr))
                                streetTypeSpinner.setSelection(counter, true);
                            counter++;
                        }
                    }
                }

            }

        }
        if (AppSettings.userProfile.getCity() != null) {
            townEditText.setText(AppSettings.userProfile.getCity());
            if (!configuration.editCity) makeReadOnly(townEditText);
        }
        if (AppSettings.userProfile.getPostalCode() != null) {
            postalCodeEditText.setText(AppSettings.userProfile.getPostalCode());
            if (!configuration.editPostalCode) makeReadOnly(postalCodeEditText);
        }
        if (AppSettings.userProfile.getProvince() != null) {
            String province = AppSettings.userProfile.getProvince();
            // Every entry is compared; the last accent-insensitive match is selected. With no
            // match the spinner keeps its first entry.
            for (int i = 0; i < provinceNames.length; i++) {
                if (equalsIgnoreAccents(province, provinceNames[i]))
                    provinceSpinner.setSelection(i, true);
            }
            if (!configuration.editProvinceId) provinceSpinner.setEnabled(false);
        }
        if (AppSettings.userProfile.getMobile() != null) {
            mobileEditText.setText(AppSettings.userProfile.getMobile());
            if (!configuration.editMobile) makeReadOnly(mobileEditText);
        }
        if (AppSettings.userProfile.getPhone() != null) {
            phoneEditText.setText(AppSettings.userProfile.getPhone());
            if (!configuration.editPhone) makeReadOnly(phoneEditText);
        }

        if (AppSettings.userProfile.getEmail() != null) {
            emailEditText.setText(AppSettings.userProfile.getEmail());
            verifyEmailEditText.setText(AppSettings.userProfile.getEmail());
            if (!configuration.editEmail) {
                makeReadOnly(emailEditText);
                makeReadOnly(verifyEmailEditText);
            }
        }
        if (AppSettings.userProfile.getBankAccount() != null) {
            // Filling the fields must not move the focus between them
            autoAdvance = false;
            String bankAccount = AppSettings.userProfile.getBankAccount();
            // The account is cut as 4+4+2+rest, e.g. "12345678901234567890" gives "1234", "5678",
            // "90" and "1234567890". A part is filled only when the string is long enough for it.
            if (bankAccount.length() >= 4) bankEntityEditText.setText(bankAccount.substring(0, 4));
            if (bankAccount.length() >= 8) branchEditText.setText(bankAccount.substring(4, 8));
            if (bankAccount.length() >= 10)
                checkDigitEditText.setText(bankAccount.substring(8, 10));
            if (bankAccount.length() >= 10) accountEditText.setText(bankAccount.substring(10));
            autoAdvance = true;
            if (!configuration.editBankAccount) {
                makeReadOnly(bankEntityEditText);
                makeReadOnly(branchEditText);
                makeReadOnly(checkDigitEditText);
                makeReadOnly(accountEditText);
            }

        }
        // The session's password is never shown. A placeholder stands in for it, and guardar
        // ignores that placeholder.
        if (AppSettings.userPassword != null && !AppSettings.userPassword.equalsIgnoreCase("")) {
            passwordEditText.setText("********");
            confirmPasswordEditText.setText("********");
            if (!configuration.editPassword) {
                makeReadOnly(passwordEditText);
                makeReadOnly(confirmPasswordEditText);
            }

        }
    }

    /**
     * Closes the detail panel first so the address text is rebuilt, then lets the default back
     * handling run.
     */
    @Override
    public void onBackPressed() {
        cerrar(null);
        super.onBackPressed();
    }


    /**
     * Binds every view, adds the bank-field focus watchers and the spinner adapters, and only then
     * starts LoadConfigTask, whose response relies on all these views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_cuenta);
        setupToolbar();
        setTitle(getString(R.string.app_name) + " - " + getString(R.string.MiCuenta));
        nameEditText = (EditText) findViewById(R.id.nombreEt);
        dniEditText = (EditText) findViewById(R.id.dniEt);
        surnamesEditText = (EditText) findViewById(R.id.apellidosEt);
        nickEditText = (EditText) findViewById(R.id.nickEt);
        addressEditText = (EditText) findViewById(R.id.direccionEt);
        townEditText = (EditText) findViewById(R.id.localidadEt);
        postalCodeEditText = (EditText) findViewById(R.id.codigoPostalEt);
        mobileEditText = (EditText) findViewById(R.id.movilEt);
        phoneEditText = (EditText) findViewById(R.id.telefonoEt);
        emailEditText = (EditText) findViewById(R.id.emailEt);
        verifyEmailEditText = (EditText) findViewById(R.id.verificarEmailEt);
        accountEditText = (EditText) findViewById(R.id.cuentaEt);
        checkDigitEditText = (EditText) findViewById(R.id.dc);
        branchEditText = (EditText) findViewById(R.id.oficina);
        bankEntityEditText = (EditText) findViewById(R.id.entidad);
        streetNameEditText = (EditText) findViewById(R.id.nombreViaEt);
        streetNumberEditText = (EditText) findViewById(R.id.numeroET);
        floorEditText = (EditText) findViewById(R.id.pisoEt);
        doorEditText = (EditText) findViewById(R.id.puertaEt);
        blockEditText = (EditText) findViewById(R.id.bloqueEt);
        stairsEditText = (EditText) findViewById(R.id.escaleraET);
        extendedAddressLayout = (RelativeLayout) findViewById(R.id.direccionExtendida);
        // The three watchers move the focus forward once a part reaches its length: entity at 4
        // characters to branch, branch at 4 to check digit, check digit at 2 to account. Each
        // checks autoAdvance first.
        bankEntityEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 4 && autoAdvance)
                    branchEditText.requestFocus();
            }
        });

        branchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 4 && autoAdvance)
                    checkDigitEditText.requestFocus();
            }
        });

        checkDigitEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 2 && autoAdvance)
                    accountEditText.requestFocus();
            }
        });

        passwordEditText = (EditText) findViewById(R.id.contrasenaEt);
        confirmPasswordEditText = (EditText) findViewById(R.id.confirmarContrasenaEt);
        sexRadioGroup = (RadioGroup) findViewById(R.id.sexorg);
        maleRadioButton = (RadioButton) findViewById(R.id.hombre);
        femaleRadioButton = (RadioButton) findViewById(R.id.mujer);
        birthDateTextView = (TextView) findViewById(R.id.fechaTV);
        provinceSpinner = (Spinner) findViewById(R.id.provinciaSp);
        streetTypeSpinner = (Spinner) findViewById(R.id.tipoDeVia);
        progressBar = (ProgressBar) findViewById(R.id.pb1);


        // The adapter shows provinceNames in order, so spinner positions equal array indexes.
        ArrayAdapter provinciaA = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, provinceNames);
        provinciaA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provinceSpinner.setAdapter(provinciaA);
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.letraNavigation));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // streetTypeNames is in the same order as streetTypeCodes, so the spinner position indexes
        // both arrays.
        ArrayAdapter tipoViaA = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, streetTypeNames);
        tipoViaA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        streetTypeSpinner.setAdapter(tipoViaA);
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        // Requests the edit permissions for this installation, passing its id and the hashed
        // secret.
        new LoadConfigTask().execute(new String[]{"https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "MiCuenta/GetConfiguracionWeb?idInstalacion=" + AppSettings.installationId + "&sha=" + hasher.hashIdWithSecret(AppSettings.installationId)});

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mi_cuenta, menu);
        return true;
    }

    /**
     * The atras menu item closes the screen without saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.atras) {
            finish();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts one save on a background thread and reports the result with a snackbar on the main
     * thread.
     */
    class UpdateTask extends AsyncTask {
        // The parameters of the guardar call that started this task; a later guardar builds a new list.
        final List<NameValuePair> params = postParams;

        /**
         * Built on the main thread by guardar, so it can show the progress bar here.
         */
        public UpdateTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String sendRequest(String... url) {

            // Sends the parameters collected by the guardar call that started this task.
            return ApiClient.post(url[0], params);

        }

        protected void showResult(String requestResult) {
            progressBar.setVisibility(View.INVISIBLE);
            // Everything this task sent is kept as unsent first and cleared only on success, so
            // any failure, an unreadable answer or no connection, keeps it for the next save.
            unsentParams = params;
            if (requestResult != null) {
                if (requestResult.equalsIgnoreCase("null"))
                    showSnackbar(getString(R.string.problemaRespuestaServidor));
                else {
                    // Success is only the JSON string "OK" with its quotes; any other answer
                    // counts as not saved.
                    if (requestResult.equalsIgnoreCase("\"OK\"")) {
                        unsentParams = new ArrayList<>();
                        showSnackbar(getString(R.string.CambiosRealizados));
                    } else showSnackbar(getString(R.string.NoRealizadosCambios));
                }
            } else {
                showSnackbar(getString(R.string.SinConexionAlCentro));
            }

        }

        /**
         * The cast holds because execute is given a String[], which varargs passes on as the array
         * itself.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((String[]) params);
        }


        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }


    }


    /**
     * Fetches the edit permissions once from onCreate and, when they parse, fills the form from
     * the cached profile.
     */
    class LoadConfigTask extends AsyncTask {

        public LoadConfigTask() {
            progressBar.setVisibility(View.VISIBLE);
            dataLoaded = false;
        }

        protected String fetchRequest(String... url) {

            return ApiClient.get(url[0]);

        }

        /**
         * A null result means no connection and the text "null" means a bad server answer; each
         * shows a toast and leaves the form empty with dataLoaded false.
         */
        protected void handleConfigResponse(String requestResult) {
            progressBar.setVisibility(View.INVISIBLE);
            if (requestResult != null) {
                if (requestResult.equalsIgnoreCase("null"))
                    Toast.makeText(MiCuentaActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                else {
                    try {
                        configuration = new ProfileEditPermissions();
                        configuration.loadFromJson(requestResult);
                        // dataLoaded is set before the form is filled, so if loadUserData throws,
                        // the flag stays true while the error toast below is shown.
                        dataLoaded = true;
                        loadUserData();

                    } catch (Exception e) {
                        // Reached when parsing the permissions or filling the form throws.
                        Toast.makeText(MiCuentaActivity.this, R.string.ProblemaCargaDatosPersonales, Toast.LENGTH_LONG).show();

                    }
                }
            } else {
                Toast.makeText(MiCuentaActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchRequest((String[]) params);
        }


        @Override
        protected void onPostExecute(Object o) {
            handleConfigResponse((String) o);
        }


    }
}
