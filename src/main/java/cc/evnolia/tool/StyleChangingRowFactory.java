package cc.evnolia.tool;

import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

/**
 * Wraps a row factory so that each row it makes carries the given style class while it is
 * selected, which shows the rows picked by the tables' toggle-on-press selection.
 */
public class StyleChangingRowFactory<T> implements Callback<TableView<T>, TableRow<T>> {

    private final String styleClass;
    private final Callback<TableView<T>, TableRow<T>> baseFactory;

    public StyleChangingRowFactory(String styleClass, Callback<TableView<T>, TableRow<T>> baseFactory) {
        this.styleClass = styleClass;
        this.baseFactory = baseFactory;
    }

    @Override
    public TableRow<T> call(TableView<T> tableView) {
        // With no base factory, a plain TableRow.
        final TableRow<T> row = baseFactory == null ? new TableRow<>() : baseFactory.call(tableView);
        row.selectedProperty().addListener((observable, wasSelected, isSelected) -> {
            // Removed before it is added, so the class appears at most once however often the
            // selection flips. Rows are reused for other items; the listener follows the row's
            // selection, not the item.
            row.getStyleClass().remove(styleClass);
            if (isSelected) {
                row.getStyleClass().add(styleClass);
            }
        });
        return row;
    }
}
