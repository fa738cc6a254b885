/*
 * Shows the report entries held in Main.qrReports in a five-column table, filled once when the
 * view is initialized. Each column takes its cell text from a bean property looked up by name
 * through PropertyValueFactory. The two columns holding lists of indexes draw their text as a
 * wrapping Text node, so a long list makes the row taller instead of being cut off. Items are
 * added once, and the table is not bound to Main.qrReports, so later changes there do not show.
 */
package cc.evnolia.controller;

import cc.evnolia.bean.Team;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.text.Text;

public class DailyReport {

    public TableView lstQRReports;

    public void initialize(){
        lstQRReports.setPrefSize(200, 100);
        TableColumn whoStr = new TableColumn<>("來源");
        // PropertyValueFactory finds the value by this name on each row item; a name with no
        // matching getter or property leaves the column blank.
        whoStr.setCellValueFactory(new PropertyValueFactory("whoStr"));
        whoStr.setMinWidth(100);
        TableColumn typeStr = new TableColumn<>("類型");
        typeStr.setCellValueFactory(new PropertyValueFactory("typeStr"));
        typeStr.setMinWidth(100);
        TableColumn lastIndex = new TableColumn<>("進單");
        lastIndex.setCellValueFactory(new PropertyValueFactory("lastIndex"));
        lastIndex.setMinWidth(100);
        final TableColumn nullIndexs = new TableColumn<>("空單");
        nullIndexs.setCellValueFactory(new PropertyValueFactory("nullIndexsStr"));
        nullIndexs.setMinWidth(100);
        // wrap long text to the column width
        nullIndexs.setCellFactory(column -> {
            return new TableCell<Team, String>() {
                public Text text;
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Only non-empty cells get a new Text; a cell reused for an empty row is
                    // cleared.
                    if (!isEmpty()) {
                        text = new Text(item);
                        // Binding rather than setting once makes the text rewrap whenever the user
                        // resizes the column.
                        text.wrappingWidthProperty().bind(nullIndexs.widthProperty());
                        setGraphic(text);
                    } else {
                        setGraphic(null);
                    }
                }
            };
        });

        final TableColumn repeatIndexs = new TableColumn<>("重傳");
        repeatIndexs.setCellValueFactory(new PropertyValueFactory("repeatIndexsStr"));
        repeatIndexs.setMinWidth(100);
        // Same wrapping cell as the column before, bound to this column's own width.
        repeatIndexs.setCellFactory(column -> {
            return new TableCell<Team, String>() {
                public Text text;
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!isEmpty()) {
                        text = new Text(item);
                        text.wrappingWidthProperty().bind(repeatIndexs.widthProperty());
                        setGraphic(text);
                    } else {
                        setGraphic(null);
                    }
                }
            };
        });
        // The array order is the left-to-right order of the columns on screen.
        TableColumn col[] =  {whoStr,typeStr,lastIndex,nullIndexs,repeatIndexs};

        lstQRReports.getColumns().addAll(col);
        lstQRReports.getItems().addAll(Main.qrReports);

    }
}
