package notetable.hopto.org.notetable;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

/**
 *   Clase adaptador que enlaza nuestro RecyclerView con un arraylist de objetos tipo nota
 *   se utiliza con el patron view holder.
 *   Simplificando es una clase que contiene el layout la view para diversas notas y una lista,
 *   cada vez que deseamos añadir una nota al recyclerview añadimos a la lista y este enlanza la view.
 *   De esta manera libera de recursos ram en la view y solo carga por pantalla las views en pantalla.
 */

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NotesViewHolder> implements View.OnClickListener{

    /**
     * The list is kept as passed and read on every bind, so the caller must notify the adapter
     * after changing it.
     */
    private ArrayList<Note> notes;
    private View.OnClickListener listener;


    public NotesAdapter(ArrayList<Note> notes) { this.notes=notes;}

    @Override
    public NotesViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        // En este metodo creamos nuestra vista la cual sera alimentada cada vez que accedamos a ella cargandole los datos del objeto nota
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.interior_note, viewGroup, false);
        NotesViewHolder holder = new NotesViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(NotesViewHolder viewHolder, int pos) {

        try {
            Note note = notes.get(pos);

            // Bind the data efficiently with the holder.
            viewHolder.bindNote(note);

        }catch (JSONException e){

        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return notes == null ? 0 : notes.size();
    }

    public static class NotesViewHolder extends RecyclerView.ViewHolder {
        // Atributos
        private View view;
        private Note note;
        private TextView noteTittle;
        private TextView noteCreatedAt;
        private TextView noteContent;
        private TextView noteStatus;

        public NotesViewHolder(View itemView) {
            super(itemView);
            view = itemView;

            // Cargamos los TextView del layout de la nota.
            noteTittle = (TextView) itemView.findViewById(R.id.list_activity_title);
            noteCreatedAt = (TextView) itemView.findViewById(R.id.list_activity_date);
            noteContent = (TextView) itemView.findViewById(R.id.list_activity_description);
            noteStatus = (TextView) itemView.findViewById(R.id.list_event_status);


            // Click listener en el RecyclerView
            itemView.setOnClickListener(new View.OnClickListener() {
                // The holder is reused across rows, so the note sent is whichever one was last
                // bound to this row.
                @Override
                public void onClick(View v) {
                    // pulsar en una nota envia la nota seleccionada y cambia de activity
                    Intent intent = new Intent(v.getContext(), NoteActivity.class);

                    Bundle bundle= new Bundle();

                    // Es importante implementar la interfaz serializable a los objetos que queremos transferir entre Bundles.
                    bundle.putSerializable("note", note);

                    // The key "note" must match the getSerializableExtra call in NoteActivity.
                    intent.putExtras(bundle);
                    v.getContext().startActivity(intent);
                }
            });
        }

        public void bindNote(Note note) throws JSONException {
            // Rellenamos de informacion
            this.note = note;
            // The format uses a two-digit day and month, a four-digit year and a 24-hour clock.
            // timeCreated is formatted for every note, so it must never be null.
            SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
            String init_time = df2.format(this.note.getTimeCreated());

            noteTittle.setText(this.note.getTittle());

            // Active notes show their creation time, while other notes show their deletion time in
            // the same view, so timeDeleted must be set for them.
            if(this.note.getActive().contains("1")){
                noteCreatedAt.setText(init_time);
            }else{
                String deleted_time = df2.format(this.note.getTimeDeleted());
                noteCreatedAt.setText(deleted_time);

            }

            noteContent.setText(this.note.getContent());


            if(this.note.getActive().contains("1")){
                noteStatus.setText(view.getResources().getString(R.string.activa));
                noteStatus.setTextColor(view.getContext().getResources().getColor(R.color.in_progress_event));
            }else{
                noteStatus.setText(view.getResources().getString(R.string.eliminada));
                noteStatus.setTextColor(view.getContext().getResources().getColor(R.color.finished_event));
            }



        }
    }

    /**
     * Clicks are forwarded only when a listener is set, and with none the click does nothing.
     */
    @Override
    public void onClick(View view) {

        if (listener != null){
            listener.onClick(view);
        }
    }


}
