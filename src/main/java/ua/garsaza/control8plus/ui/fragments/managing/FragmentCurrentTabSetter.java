package ua.garsaza.control8plus.ui.fragments.managing;

import android.os.Bundle;

/**
 * Для фрагментов которые могут менять вкладки
 */
public interface FragmentCurrentTabSetter {
    /**
     * Переключение текущей вкладки
     * @param category Номер категории
     */
    void setCurrentTab(int category);

    /**
     * @param args параметры вызваного фрагмента
     */
    void setArguments(Bundle args);
}
