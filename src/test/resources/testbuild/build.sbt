lazy val root = project.in(file(".")).settings(name := "fromResources")
