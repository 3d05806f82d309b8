# Stand-in for the allure-behave package, which no registry reachable here serves: see formatter.py.
