/*
 * Builds AlertDialogs that let the user pick constants of an enum type and reports the choice
 * through a listener. The user either ticks several constants with checkboxes or picks one from a
 * radio list. The optional flag changes both modes: in multi-choice it allows confirming with
 * nothing checked, and in single-choice it adds a leading entry that maps to null. Neither dialog
 * can be cancelled, so only its buttons or a selection close it.
 */
package futura.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import futura.android.application.br.ExceptionRes;
import futura.android.br.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Abre dialog com opcão para edição de campos do tipo enum.
 *
 * @param <T> Tipo do enum.
 */
public class EnumSelectorDialog<T extends Enum<T>> {

    private final Context mContext;
    private final String mTitulo;
    private final Class<T> mEnumType;
    private final String mTodosText;
    /**
     * Defaults to false, so unless it is set before a dialog opens, multi-choice demands at least
     * one item and single-choice shows no null entry.
     */
    private boolean mOpcional;

    public EnumSelectorDialog(Context context, String titulo, Class<T> enumType) {
        this(context, titulo, "", enumType);
    }

    public EnumSelectorDialog(Context context, final String titulo, String todosText, final Class<T> enumType) {
        mContext = context;
        mTitulo = titulo;
        mTodosText = todosText;
        mEnumType = enumType;
    }

    /**
     * Permite ou não que o campo fique vazio.
     */
    public boolean isOpcional() {
        return mOpcional;
    }

    /**
     * Permite ou não que o campo fique vazio.
     */
    public void setOpcional(boolean opcional) {
        mOpcional = opcional;
    }

    /**
     * Selectionar várias opções de uma lista (CheckBox)
     */
    public void openMultiChoiceSelection(
        final List<? extends Enum> list,
        final OnMultiChoiceSelectionListener pListener) {
        final T[] enumConstants = mEnumType.getEnumConstants();
        final CharSequence[] textArray = new CharSequence[enumConstants.length];
        final boolean[] selectedItems = new boolean[textArray.length];
        for (int i = 0; i < enumConstants.length; i++) {
            textArray[i] = enumConstants[i].toString();
            // Pre-checks each constant found in the given list. This array is later updated by the
            // click listener and read when OK is pressed.
            selectedItems[i] = list.contains(enumConstants[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMultiChoiceItems(
            textArray,
            selectedItems,
            new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    selectedItems[which] = isChecked;
                }
            });
        // The button is registered with no listener only so that it exists. Its click handler is
        // replaced in onShow below, because the builder's own handling would dismiss the dialog on
        // every click, even when validation fails.
        builder.setPositiveButton(R.string.Ok, null);
        builder.setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pListener.onCancel();
            }
        });
        builder.setCancelable(false);
        builder.setTitle(mTitulo);

        Dialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // getButton returns the button only once the dialog has been shown, which is why
                // the handler is attached here.
                Button buttonPositive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                buttonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            final List<? extends Enum> list = listFromSelectedItems(selectedItems);
                            if (!isOpcional() && list.isEmpty())
                                throw new ExceptionRes(R.string.selecione_uma_opcao);

                            pListener.onItemsSelected(list);
                            dialog.dismiss();
                        } catch (Exception e) {
                            // Shows the exception message, such as the selecione_uma_opcao text,
                            // and leaves the dialog open for another try.
                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Abre a caixa de seleção simplificada
     *
     * @param pEnum Valor do ENUM a ser selecionado
     */
    public void openSingleChoiceSelection(final Enum pEnum, final OnSingleChoiceSelectionListener pListener) {
        // With optional on, index 0 holds mTodosText and every constant is shifted by one. For
        // example, a three-constant enum gives four entries, and the constant with ordinal 2 sits
        // at index 3.
        final int todosOffset = isOpcional() ? 1 : 0;
        final T[] enumConstants = mEnumType.getEnumConstants();
        final CharSequence[] textArray = new CharSequence[todosOffset + enumConstants.length];

        if (isOpcional()) {
            textArray[0] = mTodosText;
        }

        for (int i = todosOffset; i < enumConstants.length + todosOffset; i++) {
            textArray[i] = enumConstants[i - todosOffset].toString();
        }

        // A null value leaves nothing preselected (-1), even in optional mode where the null entry
        // exists.
        final int pos = pEnum == null ? -1 : pEnum.ordinal() + todosOffset;
        new AlertDialog.Builder(mContext)
            .setSingleChoiceItems(
                textArray,
                pos,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Undoes the shift: with optional on, tapping index 0 gives -1 and reports
                        // null, while tapping index 3 gives 2. Without optional, which is never
                        // negative here.
                        which = which - todosOffset;
                        final Enum valueSelected = which == -1 ? null : enumConstants[which];
                        pListener.onItemSelected(valueSelected);
                        // Tapping any entry both reports it and closes the dialog, since this mode
                        // has no OK button.
                        dialog.dismiss();
                    }
                })
            .setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pListener.onCancel();
                }
            })
            .setCancelable(false)
            .setTitle(mTitulo)
            .show();
    }

    /**
     * Collects the checked constants in declaration order, not in the order they were ticked.
     * selectedItems needs one slot per constant, as built in openMultiChoiceSelection.
     */
    private List<? extends Enum> listFromSelectedItems(final boolean[] selectedItems) {
        final T[] enumConstants = mEnumType.getEnumConstants();
        final ArrayList<Enum<? extends Enum>> tipoList = new ArrayList<>();
        for (int i = 0; i < enumConstants.length; i++) {
            if (selectedItems[i]) tipoList.add(enumConstants[i]);
        }
        return tipoList;
    }

    public interface OnSingleChoiceSelectionListener {
        void onItemSelected(Enum pEnum);
        void onCancel();
    }

    public interface OnMultiChoiceSelectionListener {
        void onItemsSelected(List<? extends Enum> list);
        void onCancel();
    }
}
