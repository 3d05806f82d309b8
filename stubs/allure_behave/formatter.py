# Stand-in for allure-behave's AllureFormatter, which no registry reachable here serves. Found by
# behave through PYTHONPATH=stubs, it writes one JSON result file per scenario, with its name,
# status and steps, into the folder given with -o.
import json
import os
import uuid

from behave.formatter.base import Formatter


class AllureFormatter(Formatter):

    def __init__(self, stream_opener, config):
        super(AllureFormatter, self).__init__(stream_opener, config)
        self.folder = stream_opener.name or "allure-results"
        self.current = None

    def scenario(self, scenario):
        self.write()
        self.current = scenario

    def eof(self):
        self.write()

    def close(self):
        self.write()

    def write(self):
        # A scenario's result is known once the next one starts or its feature ends.
        scenario, self.current = self.current, None
        if scenario is None:
            return
        result = {
            "uuid": str(uuid.uuid4()),
            "name": scenario.name,
            "fullName": scenario.feature.name + ": " + scenario.name,
            "status": scenario.status.name,
            "labels": [{"name": "tag", "value": tag} for tag in scenario.tags],
            "steps": [{"name": step.keyword + " " + step.name, "status": step.status.name}
                      for step in scenario.all_steps],
        }
        os.makedirs(self.folder, exist_ok=True)
        with open(os.path.join(self.folder, result["uuid"] + "-result.json"), "w") as out:
            json.dump(result, out, indent=2)
