package com.alralia.dialogs.partidos;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.carpediem.homer.funswitch.FunSwitch;
import com.psapp_bodyfactory.R;

public class EnviarEmailFragment extends Fragment {
    private OnEnviarEmailListener listener;
    private boolean todosMarcado = false, pendiente = false;


    public interface OnEnviarEmailListener {
        void onEnviarEmail(String emails, int numJugadores, int modo);
    }

    protected FunSwitch switchTodos;
    protected FunSwitch switchMismoNivel;
    protected FunSwitch switchGrupoAmigos;
    protected FunSwitch switchAmigos;

    public EnviarEmailFragment() { }

    public static EnviarEmailFragment newInstance() {
        return new EnviarEmailFragment();
    }

    /**
     * The flag is cleared before the toggle. A later call in the same gesture (down, move and up
     * each call this) therefore finds it false and toggles nothing. As a result the switch is
     * turned off at most once.
     */
    private void desmarcarSwitches() {
        if(todosMarcado) {
            todosMarcado = false;
            if(switchTodos.getState()) {
                switchTodos.toggle();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partidos_enviar_email, container, false);
        switchTodos = (FunSwitch) view.findViewById(R.id.todosSwitch);
        switchMismoNivel = (FunSwitch) view.findViewById(R.id.mismoNivelSwitch);
        switchGrupoAmigos = (FunSwitch) view.findViewById(R.id.grupoAmigosSwitch);
        switchAmigos = (FunSwitch) view.findViewById(R.id.amigosSwitch);
        switchTodos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the lifting of the finger is a tap, as for the switch itself.
                if(event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // The flag flips on each finger lift. The first tap sets it to true and turns off
                // whichever of the other three are on. A second tap sets it back to false and
                // leaves them as they are.
                if(todosMarcado) {
                    todosMarcado = false;
                } else {
                    todosMarcado = true;
                }
                if(todosMarcado) {
                    if(switchMismoNivel.getState()) {
                        switchMismoNivel.toggle();
                    }
                    if(switchAmigos.getState()) {
                        switchAmigos.toggle();
                    }
                    if(switchGrupoAmigos.getState()) {
                        switchGrupoAmigos.toggle();
                    }
                }
                // Returning false leaves the event unconsumed, so the FunSwitch still handles it
                // and changes its own state.
                return false;
            }
        });
        switchMismoNivel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This runs for every touch event of the gesture, not just the lift, so the first
                // event of the gesture is the one that turns the first switch off.
                desmarcarSwitches();
                return false;
            }
        });
        switchGrupoAmigos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                desmarcarSwitches();
                return false;
            }
        });
        switchAmigos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                desmarcarSwitches();
                return false;
            }
        });
        Button boton = (Button) view.findViewById(R.id.button);
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // The arguments are fixed: an empty string, 0 and 1. The switch states are
                    // never read here.
                    listener.onEnviarEmail("", 0, 1);
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the host, instead of failing later at a button tap.
            listener = (OnEnviarEmailListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnEnviarEmailListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the null check in the button handler makes taps do nothing.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
