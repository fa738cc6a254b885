package cc.evnolia.tool;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;

/**
 * A table cell that always shows a combo box; picking a value writes it into the row's property
 * at once, without entering edit mode first.
 */
public class LiveComboBoxTableCell<S, T> extends TableCell<S, T> {

    private final ComboBox<T> comboBox;

    public LiveComboBoxTableCell(ObservableList<T> items) {
        comboBox = new ComboBox<>(items);
        comboBox.setMaxWidth(Double.MAX_VALUE);
        comboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            // updateItem's setValue fires this listener too; the equals check keeps that from
            // writing the row's own value back, and empty or detached cells never write.
            if (getTableColumn() == null || isEmpty() || newValue == null || newValue.equals(getItem())) {
                return;
            }
            ObservableValue<T> value = getTableColumn().getCellObservableValue(getIndex());
            // Only writable cell values, such as properties, take the pick; any other cell value
            // stays unchanged.
            if (value instanceof WritableValue) {
                ((WritableValue<T>) value).setValue(newValue);
            }
        });
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        if (empty) {
            setGraphic(null);
        } else {
            comboBox.setValue(item);
            setGraphic(comboBox);
        }
    }
}
