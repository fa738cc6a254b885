/*
 * Drives the settings window. initialize fills every control from the logged-in account
 * (portal.instance.account) and from the saved Main.setting, and wires the listeners; it also
 * registers this controller as Main.settingView. Most handlers then copy one changed value into
 * Main.setting and call Main.saveSetting at once. Note stamps, their order and the per-friend
 * forwarding flag are not saved locally; they go to the server as comma-separated commands through
 * Main.speak. Shared state lives in static fields of Main (setting, scanner, scanConfig,
 * noteStamps, friends, plusEmails) and in PrintTiff.mainPrintService.
 */
package cc.evnolia.controller;

import cc.evnolia.bean.Friend;
import cc.evnolia.bean.NoteStamp;
import cc.evnolia.bean.PlusEmailPrinter;
import cc.evnolia.tool.LiveComboBoxTableCell;
import cc.evnolia.tool.PrintTiff;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;
import javafx.util.Callback;

import javax.print.PrintService;

import org.apache.commons.io.FileUtils;

public class setting{

    /**
     * The public controls are injected by FXMLLoader by field name before initialize runs, so none
     * of them may be used in a constructor.
     */
    public ComboBox lstPrinter;
    public ComboBox lstPrinterSize;
    public ComboBox lstScanner;
    public ComboBox lstScannerSize;
    public ComboBox lstScannerType;
    public TextField email;
    public TextField faxNumber;
    public Label limitDate;
    public Label point;
    public TextField userId;
    /**
     * Rows are PlusEmailPrinter objects; its three columns are built in initialize, not in the
     * FXML.
     */
    public TableView lstPlusEmail;
    /**
     * Rows are Friend objects, shown with a forwarding checkbox column and a nickname column.
     */
    public TableView lstAllResent;
    public CheckBox chkBlur;
    public CheckBox chkAutoBright;
    public CheckBox chkAutoCrop;
    public CheckBox chkAutoContrast;
    public CheckBox chkAutoDeskew;
    public CheckBox chkLabeling;
    public CheckBox chkRedirect;

    public Slider barThreshold;

    public ComboBox lstDpi;
    public ComboBox lstScannerDpi;


    public CheckBox chkThreshold;
    public CheckBox chk6300;


    public Label labFunctions;

    public TabPane tabPanes;

    public Slider barPrinterSpeed;

    public Label txtPrinterSpeed;



    public CheckBox chkAutoCut;

    public TextField lnkLineId;

    public CheckBox chkShowFrom;



    /**
     * Rows are NoteStamp objects, sorted by a hidden order column and reorderable by drag and
     * drop.
     */
    public TableView lstNoteStamps;


    public TextArea txtNoteStamp;
    public VBox boxNoteStampContentDiv;
    public CheckBox noteBorder;
    public Slider txtNoteSize;

    /**
     * Only the dragged row's index, boxed as an Integer, travels under this format; it is read
     * back by the drag-over and drop handlers of the same table.
     */
    private static final DataFormat SERIALIZED_MIME_TYPE = new DataFormat("application/x-java-serialized-object");


    public CheckBox chkHP;

    /**
     * Called by FXMLLoader once after injection; it opens the tab whose index
     * portal.instance.tabIndexInSetting holds.
     */
    public void initialize(){
        Main.settingView = this;

        tabPanes.getSelectionModel().select(portal.instance.tabIndexInSetting);

        userId.setText(portal.instance.account.getUserId());

        // One text part each for the print and the scan permission, joined into a single label.
        String funcNote = "";
        if(portal.instance.account.isCanGot){
            funcNote += "列印功能:開啟    ";
        }else{
            funcNote += "列印功能:關閉    ";
        }
        if(portal.instance.account.isCanSent){
            funcNote += "掃描功能:開啟";
        }else{
            funcNote += "掃描功能:關閉";
        }
        labFunctions.setText(funcNote);




        if(portal.instance.account.getEmail() != null){
            email.setText(portal.instance.account.getEmail());
        }
        faxNumber.setText(portal.instance.account.getFaxNumber());
        limitDate.setText(new SimpleDateFormat("yyyy/MM/dd").format(portal.instance.account.getLimitDate()));
        point.setText(String.valueOf(portal.instance.account.getPoint()));

        if(portal.instance.account.getLineId() != null){
            lnkLineId.setText(portal.instance.account.getLineId());
        }

        //列印機
        lstPrinter.getItems().addAll(PrintTiff.getPrinterServiceNameList());
        // The stored printer is only selected when it is still installed, so a removed printer
        // leaves the box empty.
        if(lstPrinter.getItems().contains(Main.setting.getPrinter())){
            lstPrinter.setValue(Main.setting.getPrinter());
        }

        lstPrinterSize.getItems().addAll("A4", "B4", "JIS B4");
        lstPrinterSize.setValue(Main.setting.getPrinterSize());

        // The listener is added before setValue so that loading the stored speed also runs through
        // it; the text is set again below because setValue fires no change when the slider already
        // holds that value.
        barPrinterSpeed.valueProperty().addListener((observable, oldValue, newValue) -> {
           txtPrinterSpeed.setText("每隔  "+newValue.intValue()+"  秒列印一張");
           Main.setting.setPrinterSpeed(newValue.intValue());
           Main.saveSetting();
        });
        barPrinterSpeed.setValue(Main.setting.getPrinterSpeed());
        txtPrinterSpeed.setText("每隔  "+Main.setting.getPrinterSpeed()+"  秒列印一張");


        //掃描功能
        Main.scanner.getSources();
        // "未設定" must stay at index 0, because lstScannerAction maps index 0 to a null scanner.
        lstScanner.getItems().add("未設定");
        lstScanner.getItems().addAll(Main.scanner.devices);
        // Unlike the printer, a stored scanner is set even when it is not in the list.
        if(Main.setting.getScanner() != null){
            lstScanner.setValue(Main.setting.getScanner());
        }

        lstScannerSize.getItems().addAll("預設", "A4", "B4", "JIS B4");
        lstScannerSize.setValue(Main.setting.getScannerSize());


        lstScannerDpi.getItems().addAll("200", "100");
        // The DPI is stored as an int but the box holds strings, so 200 becomes "200" to match an
        // item.
        lstScannerDpi.setValue(String.valueOf(Main.setting.getScannerDpi()));
        chkAutoBright.setSelected(Main.setting.isScannerAutoBright());
        chkAutoContrast.setSelected(Main.setting.isScannerAutoContrast());
        chkAutoDeskew.setSelected(Main.setting.isScannerAutoDeskew());
        chkAutoCrop.setSelected(Main.setting.isScannerAutoCrop());
        chkThreshold.setSelected(Main.setting.isScannerThreshold());

        chk6300.setSelected(Main.setting.isNeedResetScanner());

        chkHP.setSelected(Main.setting.isHP());


        chkBlur.setSelected(Main.setting.isBlur());
        chkAutoCut.setSelected(Main.setting.isAutoCut());
        chkShowFrom.setSelected(Main.setting.isShowFrom());

        chkLabeling.setSelected(Main.setting.isShowLabelingTool());
        chkRedirect.setSelected(Main.setting.isShowRedirectToFriend());


        lstScannerType.getItems().addAll("自動", "送紙器", "平台");
        // lstScannerTypeAction stores the selected index, so the stored type is applied both as
        // the value and through the selection model.
        lstScannerType.setValue(Main.setting.getScannerType());
        lstScannerType.getSelectionModel().select(Main.setting.getScannerType());
        // Same pattern as the speed slider: every move is saved at once, including the setValue
        // below.
        barThreshold.valueProperty().addListener((observable, oldValue, newValue) -> {
            Main.setting.setThreshold(newValue.intValue());
            Main.saveSetting();
        });
        barThreshold.setValue(Main.setting.getThreshold());


        //自動轉寄至email
        TableColumn emailName = new TableColumn("收件信箱地址");
        emailName.setStyle( "-fx-alignment: CENTER;");
        emailName.setCellValueFactory(new PropertyValueFactory<PlusEmailPrinter,String>("emailName"));

        //自動轉寄至email, 對方電話
        TableColumn tel = new TableColumn("代表號");
        tel.setStyle( "-fx-alignment: CENTER;");
        tel.setCellValueFactory(new PropertyValueFactory<PlusEmailPrinter,String>("tel"));

        //自動列印指定印表機
        TableColumn printerName = new TableColumn("輸出印表機");
        printerName.setCellValueFactory(new PropertyValueFactory<PlusEmailPrinter,String>("printerName"));
        // The per-row printer choices drop the first name in the list and put two fixed entries in
        // front, e.g. [a, b, c] becomes [b, c], then ["預設", b, c], then ["不列印", "預設", b, c]. Each
        // cell gets its own observable copy of names.
        List<String> names = PrintTiff.getPrinterServiceNameList();
        names.remove(0);
        names.add(0, "預設");
        names.add(0, "不列印");
        printerName.setCellFactory(new Callback<TableColumn<PlusEmailPrinter, String>, TableCell<PlusEmailPrinter, String>>() {
            @Override
            public TableCell<PlusEmailPrinter, String> call(TableColumn<PlusEmailPrinter, String> param) {
                return new LiveComboBoxTableCell<>(FXCollections.observableArrayList(names));
            }
        });

        TableColumn[] cols = { emailName, tel, printerName};
        lstPlusEmail.getColumns().addAll(cols);
        // observableArrayList copies Main.plusEmails, so rows share objects with it but not the
        // list itself.
        lstPlusEmail.setItems(FXCollections.observableArrayList(Main.plusEmails));




        //標籤樣版

        TableColumn noteContent = new TableColumn("標籤樣版");
        // The order column is hidden and serves only as the sort key added at sortOrder below, so
        // rows appear by NoteStamp order.
        TableColumn order = new TableColumn("順序");
        order.setVisible(false);
        noteContent.setStyle( "-fx-alignment: CENTER;");
        noteContent.setCellValueFactory(new PropertyValueFactory<NoteStamp,String>("content"));

        noteContent.setSortable(false);
        order.setCellValueFactory(new PropertyValueFactory<NoteStamp, Integer>("order"));
        order.setSortable(true);

        TableColumn[] NScols = { noteContent, order};
        lstNoteStamps.getColumns().addAll(NScols);
        // The table holds a copy of Main.noteStamps; this is why the delete handler removes a
        // stamp from both lists.
        lstNoteStamps.setItems(FXCollections.observableArrayList(Main.noteStamps));

        lstNoteStamps.getSortOrder().add(order);


        // rows can be reordered by drag and drop; the new order is sent as a list of ids
        lstNoteStamps.setRowFactory(tv -> {
            TableRow<NoteStamp> row = new TableRow<>();
            // Only filled rows start a drag; the row's index goes on the dragboard and a snapshot
            // of the row is used as the drag image.
            row.setOnDragDetected(event -> {
                if (!row.isEmpty()) {
                    Integer index = row.getIndex();

                    Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                    db.setDragView(row.snapshot(null, null));

                    ClipboardContent cc = new ClipboardContent();
                    cc.put(SERIALIZED_MIME_TYPE, index);
                    db.setContent(cc);
                    event.consume();
                }
            });

            row.setOnDragOver(event -> {
                Dragboard db = event.getDragboard();
                // A row accepts the drag only when it is not the row being dragged, so dropping a
                // row on itself does nothing.
                if (db.hasContent(SERIALIZED_MIME_TYPE) && (row.getIndex() != ((Integer)db.getContent(SERIALIZED_MIME_TYPE)).intValue())) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                    event.consume();
                }
            });


            row.setOnDragDropped(event -> {
                Dragboard db = event.getDragboard();
                if (db.hasContent(SERIALIZED_MIME_TYPE)) {
                    // Dropping onto an empty row moves the stamp to the end.
                    moveNoteStamp((Integer) db.getContent(SERIALIZED_MIME_TYPE), row.isEmpty() ? lstNoteStamps.getItems().size() - 1 : row.getIndex());
                    event.setDropCompleted(true);
                    event.consume();
                }
            });
            return row ;
        });

        // Selecting a stamp loads it into the editor; a null selection, for example after a
        // delete, is ignored and the editor keeps its last content.
        lstNoteStamps.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldSelection, newSelection) -> {
                    if (newSelection != null) {
                        NoteStamp n = (NoteStamp)newSelection;
                        boxNoteStampContentDiv.setVisible(true);
                        txtNoteStamp.setText(n.getContent());
                        txtNoteStamp.setStyle("-fx-font-size: "+n.fontSize);
                        noteBorder.setSelected(n.hasBorder);
                        txtNoteSize.setValue(n.fontSize);

                    }
                }
        );

        // The slider only changes the editor's preview font; the size reaches the stamp only when
        // btnSaveNoteStampAction reads txtNoteSize.
        txtNoteSize.valueProperty().addListener((observable, oldValue, newValue) -> {
            int fontSize = newValue.intValue();
            txtNoteStamp.setStyle("-fx-font-size:"+Math.round(fontSize)+"px");
        });








        //允許轉寄清單
        TableColumn<Friend, Boolean> chkAllResent = new TableColumn<>("允許轉寄");
        chkAllResent.setStyle( "-fx-alignment: CENTER;");
        chkAllResent.setMinWidth(100);
        chkAllResent.setMaxWidth(100);
        // Each cell value is a new SimpleBooleanProperty holding a snapshot of isAllResent, not
        // bound to the Friend.
        chkAllResent.setCellValueFactory(
                cellData -> new SimpleBooleanProperty(cellData.getValue().isAllResent()));
        chkAllResent.setCellFactory(
                param -> {
                    // Each cell owns one CheckBox reused across updateItem calls; empty rows show
                    // no graphic.
                    final CheckBox checkBox = new CheckBox();
                    final TableCell<Friend, Boolean> cell = new TableCell<Friend, Boolean>() {
                        @Override
                        public void updateItem(Boolean item, boolean empty) {
                            if (empty) {
                                setGraphic(null);
                            } else {
                                checkBox.setSelected(item);
                                setGraphic(checkBox);
                            }
                        }
                    };
                    // updateItem's setSelected also fires this listener, so the comparison with
                    // the Friend's current flag keeps refills from sending anything; only a click
                    // that changes the flag sends "setAllResent,<id>,<true|false>".
                    checkBox.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                        Friend f = (Friend) cell.getTableRow().getItem();
                        if(f.isAllResent() != isSelected){
                            f.setAllResent(isSelected);
                            Main.speak("setAllResent," + f.getIdStr() + "," + isSelected);
                        }
                    });
                    cell.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    return cell ;
                });


        //接收
        TableColumn friend = new TableColumn("接收對象");
        friend.setMinWidth(500);
        friend.setStyle( "-fx-alignment: CENTER-LEFT;");
        friend.setCellValueFactory(new PropertyValueFactory<Friend,String>("nickname"));

        TableColumn[] cols2 = { chkAllResent, friend};
        lstAllResent.getColumns().addAll(cols2);
        // The list is a copy of Main.friends.values(), so the rows share Friend objects with the
        // map.
        lstAllResent.setItems(FXCollections.observableArrayList(Main.friends.values()));

    }
    /**
     * Moves the stamp at row from to row to and tells the server the full new order in one
     * message, every id followed by ';' (ids 4, 9 and 2 in that order give "4;9;2;"); the local
     * NoteStamp objects keep their old order values until the server answers.
     */
    public void moveNoteStamp(int from, int to) {
        // The insert index counts in the list after the removal, e.g. from 0 to 2 in [A, B, C]
        // gives [B, C] and then [B, C, A].
        NoteStamp draggedN = (NoteStamp) lstNoteStamps.getItems().remove(from);
        lstNoteStamps.getItems().add(to, draggedN);
        // Selecting the moved row also runs the selection listener, which loads that stamp into
        // the editor.
        lstNoteStamps.getSelectionModel().select(to);

        String ids = "";
        for(int i=0;i<lstNoteStamps.getItems().size();i++){
            NoteStamp ns = (NoteStamp)lstNoteStamps.getItems().get(i);
            ids += ns.getIdStr()+";";
        }
        Main.speak("updateNoteStampOrder,"+ids);
    }

    /**
     * Opens the password window through portal.instance.newStage at 600 by 300.
     */
    public void btnChangePWAction(ActionEvent actionEvent) throws IOException {
        portal.instance.newStage("updatePassword", "變更密碼", 600, 300);
    }

    /**
     * Opens the payment page in the system browser with Main.strAccount as the account parameter;
     * btnAddPointAction opens the same page.
     */
    public void btnAddTimeAction(ActionEvent actionEvent) throws IOException {
        Main.hostServices.showDocument("http://pay.faxservice.example/pay/shopcart?accountType=pc&account="+ Main.strAccount);
    }

    public void btnAddPointAction(ActionEvent actionEvent) throws IOException {
        Main.hostServices.showDocument("http://pay.faxservice.example/pay/shopcart?accountType=pc&account="+ Main.strAccount);
    }

    public void btnAskRemoteAction(ActionEvent actionEvent) throws IOException {
        portal.instance.newStage("askRemote", "請求遠端協助", 600, 400);
    }

    /**
     * Opens a remote-support download page in the system browser.
     */
    public void linkTeamviewerAction(ActionEvent actionEvent) {
        Main.hostServices.showDocument("https://www.teamviewer.com/zhtw/download/windows/");
    }

    /**
     * Empty names return before anything is saved. "未設定" clears PrintTiff.mainPrintService; any
     * other name is matched without case against every installed service, the last match wins, and
     * with no match the old service stays. updateStatus then refreshes the portal.
     */
    public void lstPrinterAction(ActionEvent actionEvent) {
        String name = lstPrinter.getSelectionModel().getSelectedItem().toString();
        if(name == null || name.equalsIgnoreCase("")){
            return;
        }
        Main.setting.setPrinter(name);
        Main.saveSetting();
        if(name.equalsIgnoreCase("未設定")){
            PrintTiff.mainPrintService = null;
        }else {
            for (PrintService ps : PrinterJob.lookupPrintServices()) {
                if (ps.getName().equalsIgnoreCase(name)) {
                    PrintTiff.mainPrintService = ps;
                }
            }
        }
        portal.instance.updateStatus();
    }

    public void lstPrinterSizeAction(ActionEvent actionEvent) {
        String name = lstPrinterSize.getSelectionModel().getSelectedItem().toString();
        Main.setting.setPrinterSize(name);
        Main.saveSetting();
    }

    public void lstScannerAction(ActionEvent actionEvent) {
        String name = lstScanner.getSelectionModel().getSelectedItem().toString();
        // The first entry, "未設定", leaves no scanner set.
        Main.setting.setScanner(lstScanner.getItems().indexOf(name) == 0 ? null : name);
        Main.saveSetting();
        portal.instance.updateStatus();
    }

    public void lstScannerSizeAction(ActionEvent actionEvent) {
        String name = lstScannerSize.getSelectionModel().getSelectedItem().toString();
        Main.setting.setScannerSize(name);
        Main.saveSetting();
        // scanConfig positions 2 and 3 take the page width and height: A4 gets 210 and 297, and
        // every other choice, "預設" and both B4 sizes included, gets 250 and 353.
        if(name.equalsIgnoreCase("A4")){
            Main.scanConfig.set(2, "210");
            Main.scanConfig.set(3, "297");

        }else{
            Main.scanConfig.set(2, "250");
            Main.scanConfig.set(3, "353");
        }
    }

    /**
     * Stores the index (0 "自動", 1 "送紙器", 2 "平台") rather than the text.
     */
    public void lstScannerTypeAction(ActionEvent actionEvent) {
        Main.setting.setScannerType(lstScannerType.getSelectionModel().getSelectedIndex());
        Main.saveSetting();
    }

    /**
     * Creates the directory together with missing parents; an IOException is only printed, so
     * callers carry on.
     */
    public void createIfNotExist(String path){

        try {
            File folder = new File(path);
            if(!folder.exists()){
                Files.createDirectories(Paths.get(path));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Cancelling the dialog returns null and changes nothing. On a choice, the new folder is saved
     * as setting and Main.dir, and its subfolders are created; existing data is not moved, and the
     * message asks the user to restart.
     */
    public void chooseFolderAction(ActionEvent actionEvent) {

        final DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setInitialDirectory(new File(Main.setting.getFolder()));
        File folder = directoryChooser.showDialog((Window) portal.stages.get("setting"));
        if(folder != null){

            // Runs before setFolder, so it opens the previous folder in the file browser.
            openFolderAction(null);

            Main.setting.setFolder(folder.getPath());
            Main.dir = folder.getPath();
            Main.saveSetting();

            createIfNotExist(Main.dir+"/scan/");
            createIfNotExist(Main.dir+"/雲端/");
            createIfNotExist(Main.dir+"/郵件/");


            // A 暫存 folder already under the new location is deleted with its content and then
            // recreated, so it starts empty.
            File tmpFolder = new File(Main.dir+"/暫存/");
            if(tmpFolder.exists()){
                try {
                    FileUtils.deleteDirectory(tmpFolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            createIfNotExist(Main.dir+"/暫存/");

            Main.showMsg("設定成功", "所有資料存放位置將移至 "+folder.getPath()+", 請關閉程式並決定是否刪除舊資料，再重新開啟程式。", 1);

        }

    }

    /**
     * Opens the stored data folder through its file URI.
     */
    public void openFolderAction(ActionEvent actionEvent) {

        Main.hostServices.showDocument(new File(Main.setting.getFolder()).toURI().toString());

    }

    /**
     * Like the other checkbox handlers below, copies the box state into Main.setting and saves at
     * once.
     */
    public void chkBlurAction(ActionEvent actionEvent) {
        Main.setting.setBlur(chkBlur.isSelected());
        Main.saveSetting();
    }

    public void chkLabelingAction(ActionEvent actionEvent) {
        Main.setting.setShowLabelingTool(chkLabeling.isSelected());
        Main.saveSetting();
    }

    public void chkRedirectAction(ActionEvent actionEvent) {
        Main.setting.setShowRedirectToFriend(chkRedirect.isSelected());
        Main.saveSetting();
    }

    /**
     * Resumes Main.scanner and raises its openUI and hasJob flags; nothing here waits for a
     * result.
     */
    public void onScannerSettingAction(ActionEvent actionEvent) {

        Main.scanner.resume();
        Main.scanner.openUI = true;
        Main.scanner.hasJob = true;

    }

    public void chkAutoBrightAction(ActionEvent actionEvent) {
        Main.setting.setScannerAutoBright(chkAutoBright.isSelected());
        Main.saveSetting();
    }

    public void chkAutoCropAction(ActionEvent actionEvent) {
        Main.setting.setScannerAutoCrop(chkAutoCrop.isSelected());
        Main.saveSetting();
    }

    public void chkAutoContrastAction(ActionEvent actionEvent) {
        Main.setting.setScannerAutoContrast(chkAutoContrast.isSelected());
        Main.saveSetting();
    }

    public void chkAutoDeskewAction(ActionEvent actionEvent) {
        Main.setting.setScannerAutoDeskew(chkAutoDeskew.isSelected());
        Main.saveSetting();
    }

    public void lstScannerDpiAction(ActionEvent actionEvent) {
        // Converts the box's string to the stored int, e.g. "100" becomes 100.
        Main.setting.setScannerDpi(Integer.valueOf(lstScannerDpi.getValue().toString()));
        Main.saveSetting();
    }

    public void chkThresholdAction(ActionEvent actionEvent) {
        Main.setting.setScannerThreshold(chkThreshold.isSelected());
        Main.saveSetting();
    }

    public void chk6300Action(ActionEvent actionEvent) {
        Main.setting.setNeedResetScanner(chk6300.isSelected());
        Main.saveSetting();
    }



    public void chkAutoCutAction(ActionEvent actionEvent) {
        Main.setting.setAutoCut(chkAutoCut.isSelected());
        Main.saveSetting();
    }

    public void chkShowFromAction(ActionEvent actionEvent) {
        Main.setting.setShowFrom(chkShowFrom.isSelected());
        Main.saveSetting();
    }


    /**
     * Does nothing without a selection; otherwise writes the editor's text, size and border into
     * the stamp, sets its order to its current row index, and sends the whole stamp as JSON via
     * gson.
     */
    public void btnSaveNoteStampAction(ActionEvent actionEvent) {

        NoteStamp o = (NoteStamp) lstNoteStamps.getSelectionModel().getSelectedItem();
        if(o != null){
            o.setContent(txtNoteStamp.getText());
            o.setFontSize((int)txtNoteSize.getValue());
            o.setHasBorder(noteBorder.isSelected());
            o.setOrder(lstNoteStamps.getSelectionModel().getSelectedIndex());
            Main.speak("saveNoteStamp,"+Main.gson.toJson(o));

        }
    }

    /**
     * After the user confirms, the stamp is removed from Main.noteStamps and from the table's own
     * copy, and "delNoteStamp,<id>" is sent.
     */
    public void btnDelNoteStampAction(ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("是否刪除");
        alert.setHeaderText(null);
        alert.setContentText("您是否確角要刪除這個標籤樣本?");

        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK){

            NoteStamp o = (NoteStamp) lstNoteStamps.getSelectionModel().getSelectedItem();
            if(o != null){
                lstNoteStamps.refresh();
                Main.noteStamps.remove(o);
                lstNoteStamps.getItems().remove(o);
                Main.speak("delNoteStamp,"+o.getIdStr());

            }

        }

    }

    /**
     * The new stamp is neither added to Main.noteStamps nor shown here; it is only sent to the
     * server, with order set to the current stamp count so it sorts last.
     */
    public void btnNewNoteStampAction(ActionEvent actionEvent) {
        NoteStamp ns = new NoteStamp();
        ns.setContent("請在此修改標籤內容...\n第二行");
        ns.setFontSize(18);
        ns.setHasBorder(true);
        ns.setOrder(Main.noteStamps.size());
        Main.speak("saveNoteStamp,"+Main.gson.toJson(ns));
    }

    /**
     * The border box takes effect only when btnSaveNoteStampAction reads noteBorder.
     */
    public void noteBorderAction(ActionEvent actionEvent) {
    }

    public void chkHPAction(ActionEvent actionEvent) {
        Main.setting.setHP(chkHP.isSelected());
        Main.saveSetting();
    }
}
