package app.welrerex.draft
