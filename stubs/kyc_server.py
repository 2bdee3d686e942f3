#!/usr/bin/env python3
"""Stand-in for the KYC backend's GraphQL server, for running and testing the library here.

It serves only the operations the library's networking classes send, picked by the root field of
the query, and computes each answer from kyc-config.json beside it and from what it was sent.
State (customers' processes, payloads, statuses) lives in memory for the life of the process.

    python3 stubs/kyc_server.py --port 8089     # listens on 127.0.0.1 only
"""
import argparse
import json
import os
import re
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock

CONFIG = os.path.join(os.path.dirname(os.path.abspath(__file__)), "kyc-config.json")


class GraphQLError(Exception):
    pass


class KycBackend:
    def __init__(self, config):
        self.merchants = {m["publicKey"]: m for m in config["merchants"]}
        self.processes = {}  # processToken -> process
        self.by_customer = {}  # (merchant key, phone) -> processToken
        self.used_ids = {}  # requirement id -> (processToken, providerId)
        self.lock = Lock()

    # ---- helpers -----------------------------------------------------------------------------

    @staticmethod
    def providers(merchant):
        for level in merchant["levels"]:
            for provider in level["providers"]:
                yield level, provider

    @staticmethod
    def has_value(field, payload, optional_type):
        if field["inputType"] == "sysSelect":
            option = KycBackend.find_option(field, optional_type)
            return option is not None and all(
                KycBackend.has_value(f, payload, optional_type) for f in option["fields"] if f.get("required"))
        return payload.get(field["name"]) not in (None, "")

    @staticmethod
    def find_option(field, option_type):
        for option in field.get("options", []):
            if option.get("type") == option_type:
                return option
            for sub in option.get("fields", []):
                if sub["inputType"] == "sysSelect":
                    found = KycBackend.find_option(sub, option_type)
                    if found:
                        return found
        return None

    def review(self, provider, state):
        """Pending under manual review, else approved when every required field has a value."""
        if provider.get("manualReview"):
            return "pending"
        complete = all(self.has_value(f, state["payload"], state["optionalType"])
                       for f in provider["fields"] if f.get("required"))
        return "approved" if complete else "rejected"

    def lookup(self, merchant, token, provider_id):
        process = self.processes.get(token)
        if process is None or process["merchant"] is not merchant:
            return None, None
        for _, provider in self.providers(merchant):
            if provider["_id"] == provider_id:
                return process, provider
        return process, None

    @staticmethod
    def merge(state, kyc_payload, optional_type):
        for item in kyc_payload or []:
            state["payload"][item["field"]] = item.get("value")
        if optional_type:
            state["optionalType"] = optional_type

    # ---- operations --------------------------------------------------------------------------

    def create_merchant_customer(self, merchant, v):
        if v.get("key") != merchant["key"]:
            raise GraphQLError("Unknown merchant key: %s" % v.get("key"))
        customer = (merchant["key"], v.get("phone"))
        token = self.by_customer.get(customer)
        if token is None:
            token = uuid.uuid4().hex
            self.by_customer[customer] = token
            self.processes[token] = {
                "merchant": merchant,
                "providers": {p["_id"]: {"status": "initialized", "payload": {}, "optionalType": None}
                              for _, p in self.providers(merchant)},
            }
        process = self.processes[token]
        levels = []
        for level in merchant["levels"]:
            if v.get("levelSlug") and level["levelSlug"] != v["levelSlug"]:
                continue
            infos = []
            for provider in level["providers"]:
                state = process["providers"][provider["_id"]]
                types = {f["name"]: f["inputType"] for f in provider["fields"]}
                fields = [dict(f, alreadySupplied=True) if state["payload"].get(f["name"]) not in (None, "") else f
                          for f in provider["fields"]]
                info = {k: val for k, val in provider.items() if k not in ("fields", "manualReview")}
                info.update(status=state["status"], fields=fields, data={"kycPayload": [
                    {"field": name, "value": value, "type": types.get(name)}
                    for name, value in state["payload"].items()]})
                infos.append(info)
            statuses = [i["status"] for i in infos]
            if statuses and all(s == "approved" for s in statuses):
                status = "approved"
            elif "rejected" in statuses:
                status = "rejected"
            elif any(s in ("approved", "pending") for s in statuses):
                status = "pending"
            else:
                status = "initialized"
            levels.append({"levelSlug": level["levelSlug"], "levelName": level["levelName"],
                           "status": status, "providersInfo": infos})
        return {"processToken": token, "levels": levels}

    def get_my_consent_mode(self, merchant, v):
        return merchant["consentMode"]

    def submit_kyc(self, merchant, v):
        process, provider = self.lookup(merchant, v.get("processToken"), v.get("providerId"))
        if process is None:
            raise GraphQLError("Unknown process: %s" % v.get("processToken"))
        if provider is None:
            raise GraphQLError("Unknown provider: %s" % v.get("providerId"))
        state = process["providers"][provider["_id"]]
        self.merge(state, v.get("kycPayload"), v.get("optionalType"))
        state["status"] = self.review(provider, state)
        return {"status": state["status"]}

    def finalize(self, merchant, v, id_name):
        token, provider_id, req_id = v.get("processToken"), v.get("providerId"), v.get(id_name) or ""
        process, provider = self.lookup(merchant, token, provider_id)
        if process is None:
            return {"requirementState": "failed", "message": "Unknown process: %s" % token}
        if provider is None:
            return {"requirementState": "failed", "message": "Unknown provider: %s" % provider_id}
        if not req_id:
            return {"requirementState": "failed", "message": "%s is required." % id_name}
        if self.used_ids.setdefault(req_id, (token, provider_id)) != (token, provider_id):
            return {"requirementState": "failed", "message": "%s %s is already used." % (id_name, req_id)}
        state = process["providers"][provider_id]
        info = v.get("additionalInfo") or {}
        self.merge(state, info.get("kycPayload"), info.get("optionalType"))
        state["status"] = self.review(provider, state)
        return {"requirementState": "completed", "message": None}

    def finalize_requirement(self, merchant, v):
        return self.finalize(merchant, v, "consentAcceptanceId")

    def finalize_cac_requirement(self, merchant, v):
        return self.finalize(merchant, v, "cacKycSubmissionId")

    OPERATIONS = {
        "createMerchantCustomer": create_merchant_customer,
        "getMyConsentMode": get_my_consent_mode,
        "submitKyc": submit_kyc,
        "finalizeRequirement": finalize_requirement,
        "finalizeCacRequirement": finalize_cac_requirement,
    }

    def handle(self, public_key, body):
        merchant = self.merchants.get(public_key)
        if merchant is None:
            raise GraphQLError("Unknown public key.")
        match = re.search(r"\{\s*(\w+)", body.get("query") or "")
        operation = self.OPERATIONS.get(match.group(1)) if match else None
        if operation is None:
            raise GraphQLError("Unsupported operation.")
        with self.lock:
            return {match.group(1): operation(self, merchant, body.get("variables") or {})}


def make_handler(backend):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
                reply = {"data": backend.handle(self.headers.get("X-Public-Key"), body)}
            except (GraphQLError, ValueError) as e:
                reply = {"data": None, "errors": [{"message": str(e)}]}
            data = json.dumps(reply).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--config", default=CONFIG)
    args = parser.parse_args()
    with open(args.config) as f:
        backend = KycBackend(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(backend))
    print("KYC stand-in server listening on http://127.0.0.1:%d/graphql" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
