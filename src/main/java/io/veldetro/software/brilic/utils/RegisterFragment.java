package io.veldetro.software.brilic.utils;

import java.util.HashMap;

/**
 * One step of the registration: RegisterActivity asks it whether its input is valid and collects
 * its form fields.
 */
public abstract class RegisterFragment extends ParentFragment {
    public abstract boolean isDataValide();

    public abstract HashMap<String, String> getData();
}
