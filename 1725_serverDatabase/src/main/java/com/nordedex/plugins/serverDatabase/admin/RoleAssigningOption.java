package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * An option that can be used to display a list of {@link com.nordedex.plugins.serverDatabase.admin.LabeledValue}s and
 * their associated {@link com.nordedex.plugins.serverDatabase.admin.Role}s.
 *
 */
class RoleAssigningOption<T extends LabeledValue> extends Options.Option<Map<T, Role>, RoleAssigningComponent> {
    private List<T> available;
    private List<T> uneditable;
    private boolean forUser;

    /**
     * Creates a new {@link com.nordedex.plugins.serverDatabase.admin.RoleAssigningOption} with the given values
     *
     * @param name Unique name of this Option
     * @param label Label for this Option when it is displayed to the user
     * @param defaultValue The {@link LabeledValue}s currently assigned and their associated {@link com.nordedex.plugins.serverDatabase.admin.Role}s
     * @param assignable The {@link LabeledValue}s the <b>current</b> user may assign. Those not yet assigned are offered for assignment;
     *                   currently assigned ones that are not in this collection cannot be edited or removed.
     * @param forUser whether we are assigning {@link com.nordedex.plugins.serverDatabase.admin.DatabaseUser}s to groups or {@link com.nordedex.plugins.serverDatabase.admin.SpecialGroup}s to users.
     *                This is a hint used for labels.
     */
    public RoleAssigningOption(String name, String label, Map<T, Role> defaultValue, Collection<T> assignable, boolean forUser) {
        super(name, label, defaultValue);
        // Available is the assignable items not yet assigned, sorted by name, e.g. assignable
        // {A,B,C} with A assigned gives [B,C].
        this.available = new ArrayList<T>(assignable);
        available.removeAll(defaultValue.keySet());
        this.forUser = forUser;
        Collections.sort(available, LabeledValue.nameComparator());
        // Uneditable is the assigned items the current user cannot assign, e.g. assigned {A,D}
        // with assignable {A,B,C} gives [D].
        this.uneditable = new ArrayList<T>(defaultValue.keySet());
        uneditable.removeAll(assignable);
    }

    public Map<T, Role> parseValue(String valueString) {
        // Values are not restored from strings; the default assignment is always returned.
        return getDefaultValue(); // The string is ignored; the default value is returned
    }

    protected void setComponentValue(RoleAssigningComponent component, Map<T, Role> value) {
        // Intentionally does nothing
    }

    protected RoleAssigningComponent buildComponent() {
        // The raw Map cast is needed because the component type is used without its type
        // parameter.
        final RoleAssigningComponent component = new RoleAssigningComponent((Map) getValue(), available, uneditable, forUser);
        component.addListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Use getCurrentRoleAssignment() rather than e.getSource() to read the component's current assignment
                setValue(component.getCurrentRoleAssignment());
            }
        });
        return component;
    }

    protected RoleAssigningComponent createComponent() {
        return buildComponent();
    }

    protected void setValueOnComponent(RoleAssigningComponent component, Map<T, Role> value) {
        setComponentValue(component, value);
    }

    public Map<T, Role> getValueFromString(String string) {
        return parseValue(string);
    }
}
