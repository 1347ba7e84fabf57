/*
 * Server, user and password, plus the "invert arrows" box, all kept in Store. Save refuses an empty
 * server or user, stores the values and tests the login with Xtream.testLogin off the main thread.
 * An error stays in status; success clears Repo's lists (they belong to the old account) and goes
 * to the home menu: started anew on the first setup (HomeActivity finished itself), else by
 * finishing back to it.
 */
package com.midavex.kjmtvfacil

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

/** Configurações: servidor, usuário, senha e setas. */
class SetupActivity : Activity() {
    private lateinit var server: EditText
    private lateinit var user: EditText
    private lateinit var pass: EditText
    private lateinit var invert: CheckBox
    private lateinit var save: Button
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this); Repo.init(this)
        setContentView(R.layout.activity_setup)
        server = findViewById(R.id.server); user = findViewById(R.id.user); pass = findViewById(R.id.pass)
        invert = findViewById(R.id.invert); save = findViewById(R.id.save); status = findViewById(R.id.status)
        server.setText(Store.server); user.setText(Store.user); pass.setText(Store.pass)
        invert.isChecked = Store.invertArrows
        save.setOnClickListener { save() }
        server.requestFocus()
    }

    private fun save() {
        val s = server.text.toString().trim(); val u = user.text.toString().trim()
        if (s.isEmpty() || u.isEmpty()) { status.text = "Preencha o servidor e o usuário."; return }
        Store.server = s; Store.user = u; Store.pass = pass.text.toString(); Store.invertArrows = invert.isChecked
        status.text = "Conectando..."
        Thread {
            val err = Xtream.testLogin()
            runOnUiThread {
                if (err != null) { status.text = err; return@runOnUiThread }
                Repo.clear()
                if (intent.getBooleanExtra("first", false)) startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
        }.start()
    }
}
