package cc.evnolia.bean;

import cc.evnolia.controller.Main;

import javafx.beans.property.SimpleStringProperty;

/**
 * A plus e-mail address of the account and the printer chosen for documents sent to it. Choosing
 * a printer in the settings table writes the property, which keeps the choice in
 * Main.plusEmailPrinters and the saved settings.
 */
public class PlusEmailPrinter {
    String emailName;
    String tel;
    /**
     * Transient, so Gson neither writes nor reads it. It is built on first use from
     * Main.plusEmailPrinters.
     */
    transient SimpleStringProperty printerName;

    public String getEmailName() {
        return emailName;
    }

    public void setEmailName(String emailName) {
        this.emailName = emailName;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getPrinterName() {
        return printerNameProperty().get();
    }

    public void setPrinterName(String printerName) {
        printerNameProperty().set(printerName);
    }

    public SimpleStringProperty printerNameProperty() {
        if (printerName == null) {
            // emailName must be set before the first get or set, because it is the map key read
            // here and written by the listener.
            printerName = new SimpleStringProperty(Main.plusEmailPrinters.get(emailName));
            // Fires only when the value really changes. Each change is saved to the settings file
            // at once.
            printerName.addListener((observable, oldValue, newValue) -> {
                Main.plusEmailPrinters.put(emailName, newValue);
                Main.saveSetting();
            });
        }
        return printerName;
    }
}
